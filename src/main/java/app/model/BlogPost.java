/*
 * One blog post as BlogAdapter uses it. A list row reads the title, author, date and thumbnail.
 * The id, title, author and date are passed on to the single-post screen.
 */
package app.model;

import java.util.ArrayList;

public class BlogPost {
    private int id;
    private String title;
    private String content;
    private String slug;
    private String author;
    /**
     * A null or empty thumbnail makes BlogAdapter hide the row's image. Any other value is turned
     * into a full URL before loading.
     */
    private String thumbnail;
    /**
     * The categories are plain strings here, not BlogCategory objects.
     */
    private ArrayList<String> categories;
    private int totalComments;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
