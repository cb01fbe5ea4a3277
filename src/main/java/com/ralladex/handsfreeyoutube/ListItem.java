/*
 * Abstract base type for list entries, extended by VideoListItem.
 */
package com.ralladex.handsfreeyoutube;

public abstract class ListItem {
        public ListItem(){}
    }
