package com.pelnenor.captureutils.util;

public abstract class AbstractCaptureUtil {
}
