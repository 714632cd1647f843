// Stand-in for the platform's PathContext: an immutable property path such as /partitions/0/when.
package com.garnolor.dqc.model.validation;

public class PathContext {
    private final String path;

    public PathContext() {
        this("");
    }

    private PathContext(String path) {
        this.path = path;
    }

    public PathContext addProperty(String name) {
        return new PathContext(path + "/" + name);
    }

    public PathContext addIndex(int index) {
        return new PathContext(path + "/" + index);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
