/*
 * One-method contract whose dispose takes no arguments and returns nothing; implementers define
 * its effect.
 */
package com.garvidor.common.interfaces;

public interface IDisposable {
    void dispose();
}
