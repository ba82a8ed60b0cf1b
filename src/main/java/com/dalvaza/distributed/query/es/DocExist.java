/*
 * Jest action that asks whether a document with a given index and id exists by sending a HEAD
 * request. The builder fixes the type to _all.
 */
package com.dalvaza.distributed.query.es;

import io.searchbox.action.AbstractDocumentTargetedAction;
import io.searchbox.action.SingleResultAbstractDocumentTargetedAction;

public class DocExist extends SingleResultAbstractDocumentTargetedAction {

    protected DocExist(Builder builder) {
        super(builder);
        // Runs after super so the index, type and id copied from the builder are in place when the
        // URI is built.
        setURI(buildURI());
    }

    @Override
    public String getRestMethodName() {
        return "HEAD";
    }

    @Override
    public String getPathToResult() {
        return "_id";
    }

    public static class Builder extends AbstractDocumentTargetedAction.Builder<DocExist, Builder> {
        public Builder(String index, String id) {
            this.index(index);
            this.id(id);
            this.type("_all");
        }

        @Override
        public DocExist build() {
            return new DocExist(this);
        }
    }
}
