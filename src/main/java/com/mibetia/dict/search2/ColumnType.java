package com.mibetia.dict.search2;

/**
 * Column type, the kind of field in a record of word data.
 */
public enum ColumnType {
    /**
     * The word type.
     */
    WORD
    ,
    /**
     * The pre type.
     */
    PRE
    ,
    /**
     * The phonetic type.
     */
    PHONETIC
    ,
    /**
     * The word normalized type.
     */
    WORDNORM;

    /**
     * Byte offset of this field, as 4 bytes per ordinal; for example, PHONETIC is 8.
     */
    protected int stride;

    ColumnType() {
        this.stride = this.ordinal() * 4;
    }
}
