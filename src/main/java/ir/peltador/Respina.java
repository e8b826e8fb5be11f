/*
 * A custom LinearLayout that inflates a three-child layout and loops animations on the children:
 * the outer two rotate in mirrored directions and the middle one slides sideways. Each 800 ms
 * leg's end listener starts the next leg with its direction flipped. The context field acts as the
 * run flag that every listener checks.
 */
package ir.peltador;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Respina extends LinearLayout {
    private Context context;

    public Respina(Context context) {
        this(context, null);
    }

    public Respina(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;


        inflate(getContext(), R.layout.respina, this);

        // The outer views start in opposite directions, so they always turn as mirror images.
        animLin(findViewById(R.id.lin1),true);
        animLin(findViewById(R.id.lin3),false);
        animMiddle(findViewById(R.id.lin2),true);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // a cleared context stops the looping animations
        context=null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the loops start over
        if (context != null)
            return;
        // Context must be restored before restarting, or each new listener would stop after one
        // leg.
        context = getContext();
        animLin(findViewById(R.id.lin1),true);
        animLin(findViewById(R.id.lin3),false);
        animMiddle(findViewById(R.id.lin2),true);
    }

    private void animLin(final View v, final boolean direction) {
        // rotation() is absolute, so the first leg turns 0→180 and every later leg swings 360
        // degrees, 180→-180 and back.
        int rotation = direction ? 180 : -180;
        v.animate().setDuration(800).rotation(rotation).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After a detach, the leg already running still finishes, but no further leg is
                // scheduled.
                if (context == null)
                    return;
                v.clearAnimation();
                animLin(v, !direction);
            }
        });
    }

    private void animMiddle(final View v, final boolean direction) {
        // translationX is also absolute, in pixels: 0→20, then 20→-20, then -20→20.
        int translation = direction ? 20 : -20;
        v.animate().setDuration(800).translationX(translation).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (context == null)
                    return;

                v.clearAnimation();
                animMiddle(v, !direction);
            }
        });
    }


}
