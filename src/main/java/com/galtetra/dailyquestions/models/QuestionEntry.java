/*
 * Holds one question's type, text and a rating for each weekday, with public getters and setters
 * in the shape Firebase Realtime Database uses to map records. Members marked @Exclude are left
 * out of that mapping. getAverage averages only the positive day ratings and doubles the result,
 * and getAverageScore and getAverageColor both derive their output from it.
 */
package com.galtetra.dailyquestions.models;

import com.google.firebase.database.Exclude;
import com.galtetra.dailyquestions.R;

public class QuestionEntry {
    public String question_type;
    public String text;
    /**
     * Each weekday field holds that day's rating; getAverage treats zero or any negative value as
     * "not rated" and skips it.
     */
    public float mon;
    public float tue;
    public float wed;
    public float thu;
    public float fri;
    public float sat;
    public float sun;

    public String getQuestion_type() {
        return question_type;
    }

    @SuppressWarnings("unused")
    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getText() {
        return text;
    }

    @SuppressWarnings("unused")
    public void setText(String text) {
        this.text = text;
    }

    public float getMon() {
        return mon;
    }

    @SuppressWarnings("unused")
    public void setMon(float mon) {
        this.mon = mon;
    }

    public float getTue() {
        return tue;
    }

    @SuppressWarnings("unused")
    public void setTue(float tue) {
        this.tue = tue;
    }

    public float getWed() {
        return wed;
    }

    @SuppressWarnings("unused")
    public void setWed(float wed) {
        this.wed = wed;
    }

    public float getThu() {
        return thu;
    }

    @SuppressWarnings("unused")
    public void setThu(float thu) {
        this.thu = thu;
    }

    public float getFri() {
        return fri;
    }

    @SuppressWarnings("unused")
    public void setFri(float fri) {
        this.fri = fri;
    }

    public float getSat() {
        return sat;
    }

    @SuppressWarnings("unused")
    public void setSat(float sat) {
        this.sat = sat;
    }

    public float getSun() {
        return sun;
    }

    @SuppressWarnings("unused")
    public void setSun(float sun) {
        this.sun = sun;
    }

    @Exclude
    public String id;

    @SuppressWarnings("unused")
    @Exclude
    public float getRating(String day) {
        float rating;

        // Any string other than the six listed days, including an unknown one, falls through to
        // the Sunday rating; a null day throws NullPointerException.
        switch (day) {
            case "mon":
                rating = mon;
                break;
            case "tue":
                rating = tue;
                break;
            case "wed":
                rating = wed;
                break;
            case "thu":
                rating = thu;
                break;
            case "fri":
                rating = fri;
                break;
            case "sat":
                rating = sat;
                break;
            default:
                rating = sun;
                break;
        }

        return rating;
    }

    @Exclude
    public float getAverage() {

        float total = 0f;
        // This counts only the days with a positive rating, so unrated days do not pull the
        // average down.
        int avgDivisor = 0;

        if (mon > 0) {
            avgDivisor++;
            total += mon;
        }

        if (tue > 0) {
            avgDivisor++;
            total += tue;
        }

        if (wed > 0) {
            avgDivisor++;
            total += wed;
        }

        if (thu > 0) {
            avgDivisor++;
            total += thu;
        }

        if (fri > 0) {
            avgDivisor++;
            total += fri;
        }

        if (sat > 0) {
            avgDivisor++;
            total += sat;
        }

        if (sun > 0) {
            avgDivisor++;
            total += sun;
        }

        // Average of the rated days, scaled to a 0-10 score
        float average = 0F;
        if (avgDivisor != 0) {
            // The divisor check keeps a week with no ratings at 0 instead of NaN. For example,
            // mon=4 and tue=3 with every other day 0 gives total 7 and divisor 2, so 3.5 * 2 =
            // 7.0.
            average = total / avgDivisor * 2f;
        }

        return average;
    }

    @Exclude
    public String getAverageScore() {
        // The format rounds half up to a whole number, so 7.5 becomes "8", and the default locale
        // applies.
        return String.format("%.0f", getAverage());
    }

    @Exclude
    public int getAverageColor() {
        // The bounds are strict, so an average of exactly 8 or exactly 4 keeps the secondary text
        // color.
        int scoreColor = R.color.colorSecondaryText;
        if (getAverage() > 8F) {
            scoreColor = R.color.colorGoodScore;
        } else if (getAverage() < 4F) {
            scoreColor = R.color.colorBadScore;
        }

        return scoreColor;
    }

}
