package com.pelnenor.commonutils.bo;

import java.io.Serializable;

/**
 * Common base of the server entities that carry creation and modification timestamps. The app
 * reads none of them.
 */
public abstract class BaseTimestampEntity implements Serializable {
}
