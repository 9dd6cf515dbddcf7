/*
 * Event object with no fields; only its type carries meaning.
 */
package com.welrorel.rose.events;

public class RechargeSuccess {

    public RechargeSuccess() {
    }
}
