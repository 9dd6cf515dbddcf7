/*
 * Holds the single static current BaseState; it starts as, and reset restores, a new IdleState.
 */
package com.welrorel.host.states;

public class StateHandler {

    private static BaseState _handler = new IdleState();

    public static void set(BaseState handler){
        _handler = handler;
    }

    public static void reset() {
        _handler = new IdleState();
    }

    public static BaseState get(){
        return _handler;
    }

}
