package com.github.lorronix.apngview.assist;

public class PngImageLoader {
}
