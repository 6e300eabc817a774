/*
 * Shows the connecting screen: two icons slide toward each other and back without end, above an
 * image of a drone or a tank. newInstance stores that choice in the arguments and onCreate reads
 * it back. The animations are set up once, after the first layout, because the icon positions are
 * only known then. onDestroyView cancels them.
 */
package me.belledex.microduino.mdrone.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ConnectFragment extends Fragment {

    public static ConnectFragment newInstance(boolean isDrone) {
        ConnectFragment fragment = new ConnectFragment();
        Bundle args = new Bundle();

        args.putBoolean(ARG_IS_DRONE, isDrone);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The key string is used only inside this class to store and read the flag, so its spelling
     * just has to match in both places.
     */
    private static final String ARG_IS_DRONE = "conrolMode";

    private boolean mIsDrone;

    public ConnectFragment() {
        // Required empty public constructor
    }

    private View mLeftIcon;
    private View mRightIcon;
    private ObjectAnimator mLeftAnimator;
    private ObjectAnimator mRightAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsDrone = getArguments().getBoolean(ARG_IS_DRONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_conn, container, false);

        mLeftIcon = v.findViewById(R.id.iconLeft);
        mRightIcon = v.findViewById(R.id.iconRight);

        // Positions and widths are zero before layout, so the animators are built in the first
        // layout pass and the listener then removes itself so this runs only once.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove the listener
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float lx = mLeftIcon.getX();
                float rx = mRightIcon.getX();

                // Half of the gap between the icons, so both meet in its middle: left x 100, right
                // x 300, width 50 gives gap 150 and distance 75, so the left icon moves to 175 and
                // the right to 225, where the left icon's right edge now lies.
                float distance = (rx - lx - mLeftIcon.getWidth()) / 2;

                mLeftAnimator = ObjectAnimator.ofFloat(mLeftIcon, "x", lx + distance);
                // Reverse mode with infinite repeats makes the icons swing back and forth until
                // the view is destroyed.
                mLeftAnimator.setRepeatMode(ValueAnimator.REVERSE);
                mLeftAnimator.setRepeatCount(ValueAnimator.INFINITE);

                mRightAnimator = ObjectAnimator.ofFloat(mRightIcon, "x", rx - distance);
                mRightAnimator.setRepeatMode(ValueAnimator.REVERSE);
                mRightAnimator.setRepeatCount(ValueAnimator.INFINITE);

                mLeftAnimator.start();
                mRightAnimator.start();
            }
        });

        ImageView robotImage = v.findViewById(R.id.imageRobot);
        if (mIsDrone) {
            robotImage.setImageResource(R.drawable.conn_drone);
        } else {
            robotImage.setImageResource(R.drawable.conn_tank);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Both animators are created together, so checking one is enough; they are null if the
        // view is destroyed before its first layout.
        if (mLeftAnimator != null) {
            mLeftAnimator.cancel();
            mRightAnimator.cancel();
        }
        super.onDestroyView();
    }
}
