/*
 * Contract for detail fragments to register their input validators.
 */
package com.renroza.salesdiary.base;

public interface BaseDetailFragmentInterface {
    public void addValidators();
}
