/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package com.soldalia.leitortelas;

public abstract class BaseConfiguracao {}
