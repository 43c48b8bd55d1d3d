// Stand-in for Google Play services' OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    /**
     * Play services rejects a null or empty URI here, but this stub accepts any value.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && scopeUri.equals(((Scope) other).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }
}
