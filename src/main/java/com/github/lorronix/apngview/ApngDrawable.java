package com.github.lorronix.apngview;

public class ApngDrawable {
}
