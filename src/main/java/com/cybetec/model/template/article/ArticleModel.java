package com.cybetec.model.template.article;

/**
 * The plugin an article names: its class name, its parameter, and for a command its flags.
 */
public class ArticleModel
{
    public String plugIn;
    public String plugInParameter;
    public boolean command;
    public int flags;
}
