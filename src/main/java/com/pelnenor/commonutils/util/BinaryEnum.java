package com.pelnenor.commonutils.util;

/**
 * An enum whose constants can be combined into one int mask: getBinary is the constant's bit and
 * getIndex its position.
 */
public interface BinaryEnum {

    int getIndex();

    int getBinary();
}
