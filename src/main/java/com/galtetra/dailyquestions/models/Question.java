/*
 * Public fields let the database read and write it directly; getText just returns text.
 */
package com.galtetra.dailyquestions.models;

/**
 * A question of the user's list. Inactive questions stay stored but are not copied into new weeks.
 */
public class Question {
    public String text;
    public boolean active;

    public String getText() {
        return text;
    }
}
