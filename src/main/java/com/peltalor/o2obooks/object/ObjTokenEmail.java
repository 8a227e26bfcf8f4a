/*
 * Wraps a single email string; toString returns it unchanged, so string conversion shows just the
 * address.
 */
package com.peltalor.o2obooks.object;

import java.io.Serializable;

public class ObjTokenEmail implements Serializable {
    private String email;

    public ObjTokenEmail(String e){
        email = e;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return email;
    }
}
