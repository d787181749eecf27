/*
 * Immutable value that pairs a namespace with a local name. Equality and hash code both use the
 * two fields, nulls included, so instances work as map and set keys.
 */
package com.talnoro.xml;

import java.util.Objects;

/**
 * The namespace and local name of an element.
 */
public class QName {

    private final String namespace;
    private final String localName;

    public QName(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets a null field match only another null field.
        return o instanceof QName && Objects.equals(namespace, ((QName) o).namespace)
                && Objects.equals(localName, ((QName) o).localName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, localName);
    }

    @Override
    public String toString() {
        // Clark notation: namespace urn:a with local name b prints as {urn:a}b, and a null
        // namespace prints as {null}b.
        return "{" + namespace + "}" + localName;
    }
}
