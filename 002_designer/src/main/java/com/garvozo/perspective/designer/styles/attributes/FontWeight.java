/*
 * Font weight constants whose alternate name is the CSS keyword or number.
 */
package com.garvozo.perspective.designer.styles.attributes;

public enum FontWeight implements AlternateName {

    normal,

    bold,

    lighter,

    bolder,

    weight100,

    weight200,

    weight300,

    weight400,

    weight500,

    weight600,

    weight700,

    weight800,

    weight900;


    /**
     * Keyword constants return their name, but Java names cannot start with a digit, so weight700
     * becomes "700".
     */
    @Override
    public String getAlternateName() {
        switch (this) {

            case normal:
            case bold:
            case lighter:
            case bolder:
                return this.name();

            default:
                return this.name().substring(6); // trim the 'weight' part off.
        }
    }

}
