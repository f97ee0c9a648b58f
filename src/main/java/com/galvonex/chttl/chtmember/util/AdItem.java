package com.galvonex.chttl.chtmember.util;

/**
 * One offer on the offers page: its title, image, text and the page a tap opens.
 */
public class AdItem {
    public final String title;
    public final String imageUrl;
    public final String content;
    public final String link;

    public AdItem(String title, String imageUrl, String content, String link) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.content = content;
        this.link = link;
    }
}
