package com.cynovik.guide.game.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.cynovik.guide.R;

public class TeamBadge extends AppCompatImageView {
    public TeamBadge(Context context) {
        this(context, null);
    }

    public TeamBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TeamBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setImageResource(R.drawable.team_badge);
    }

    /**
     * Team ids from 1 upward cycle through levels 0 to 5 of the badge drawable: 1→0, 6→5, 7→0.
     */
    public void setTeamId(int id) {
        setImageLevel((id - 1) % 6);
    }

    /**
     * The id must be a decimal integer string, otherwise NumberFormatException is thrown.
     */
    public void setTeamId(String id) {
        setTeamId(Integer.valueOf(id));
    }
}
