/*
 * Lists the index kinds; each stride is ordinal times four, so INDICES gets 8.
 */
package com.mibetia.dict.search2;

public enum IndexKind {
    WORD,
    WORD_NORM,
    INDICES
    ;

    protected int stride;

    IndexKind() {
        this.stride = this.ordinal() * 4;
    }
}
