package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.BinaryEnum;

/**
 * Kind of an attendance event. Sent and read by name; each binary is 1 shifted left by its index,
 * so that PeripheralConfiguration.allowedEvents can hold a set of them as one mask.
 */
public enum EventType implements BinaryEnum {
    CHECKIN(0, 1), CHECKOUT(1, 2), ACCESS(2, 4);

    private final int index;

    private final int binary;

    private EventType(int index, int binary) {
        this.index = index;
        this.binary = binary;
    }

    @Override
    public int getBinary() {
        return binary;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
