/*
 * An empty interface with no members, which ApplicationComponent extends.
 */
package com.garvidor.library.di;

public interface GarvidorComponent {
}
