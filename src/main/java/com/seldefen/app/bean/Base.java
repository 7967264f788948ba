package com.seldefen.app.bean;

import java.io.Serializable;

/**
 * Base of the beans: they travel in intents, so they are Serializable.
 */
public class Base implements Serializable {
}
