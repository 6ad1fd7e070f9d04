/*
 * One news item: headline, preview, link, date and thumbnail address.
 */
package com.altarel.app.Models;

public class News {
    public String title;
    public String text;
    public String url;
    public String date;
    public String image_url;
}
