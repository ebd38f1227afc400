/*
 * An article's id, paired with the plugin model that goes with it.
 */
package com.cybetec.model.template.article;

public class Article
{
    public final String id;
    public final ArticleModel m;

    public Article(String id, ArticleModel m)
    {
        this.id = id;
        this.m = m;
    }
}
