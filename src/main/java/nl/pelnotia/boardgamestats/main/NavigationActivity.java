/*
 * An abstract activity that hosts NavFragment screens one at a time in a single container,
 * replacing them with fragment transactions and optionally recording each replacement on the back
 * stack. Subclasses supply the layout through getContentViewResourceId, and onCreate installs the
 * toolbar with an up arrow. Fragments report themselves through fragmentResumed, while
 * setRefObject and getObjectRef hold one object that any caller can store and later read back.
 * currentFragment follows whichever fragment was pushed or reported as resumed most recently.
 */
package nl.pelnotia.boardgamestats.main;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.NavFragment;

public abstract class NavigationActivity
        extends BaseActivity
        implements NavFragment.FragmentControllerPusher {

    /**
     * Back stack name given to animated pushes that pass no tag of their own.
     */
    public static final String BACK_STACK_SUB_NAV_ITEM = "subnav";

    abstract int getContentViewResourceId();

    Fragment            currentFragment;
    Object              referencedObject;

    @Override
    public void fragmentResumed(NavFragment fragment) {

        currentFragment = fragment;
    }

    @Override
    public Object getObjectRef() {

        return referencedObject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(getContentViewResourceId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void pushViewController(NavFragment viewController, boolean pushOnStack, boolean animated, boolean animateFromBottom, boolean animateToBottom) {

        // Passes a null tag, so an animated push onto the stack ends up named
        // BACK_STACK_SUB_NAV_ITEM, while an unanimated one gets a null name.
        pushViewController(viewController, pushOnStack, animated, animateFromBottom, animateToBottom, null);
    }

    /**
     * Replaces the container's content with viewController. When pushOnStack is set, the step can
     * be undone with back, and the transition depends on the animated and direction flags.
     */
    public void pushViewController(NavFragment viewController, boolean pushOnStack, boolean animated, boolean animateFromBottom, boolean animateToBottom, String backStackTag) {

        currentFragment = viewController;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // animateToBottom takes priority over animateFromBottom. Each set of four resources is
        // enter and exit for this push, then popEnter and popExit for when the entry is popped
        // back.
        if (animated) {

            if (animateToBottom) {

                transaction.setCustomAnimations(
                        R.anim.slide_down_enter,
                        R.anim.slide_down_exit,
                        R.anim.slide_up_enter,
                        R.anim.slide_up_exit);
            } else if (animateFromBottom) {

                transaction.setCustomAnimations(
                        R.anim.slide_up_enter,
                        R.anim.slide_up_exit,
                        R.anim.fade_in,
                        R.anim.slide_down_exit);
            } else {

                transaction.setCustomAnimations(
                        R.anim.slide_left_enter,
                        R.anim.slide_left_exit,
                        R.anim.slide_right_enter,
                        R.anim.slide_right_exit);
            }
        } else if (pushOnStack) {

            // An unanimated push onto the stack still gets the platform's standard open
            // transition. An unanimated replace that skips the stack gets no transition.
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        // The fragment is tagged with its simple class name, so it can later be found by tag using
        // that name.
        transaction.replace(R.id.container, viewController, viewController.getClass().getSimpleName());
        if (pushOnStack) {

            // Without an explicit tag, animated pushes are tagged as sub navigation items
            String tag = backStackTag;
            if (tag == null && animated) {

                tag = BACK_STACK_SUB_NAV_ITEM;
            }
            transaction.addToBackStack(tag);
        }
        // Allowing state loss means a push after the activity has saved its state does not throw,
        // but the transaction may be missing if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void setRefObject(Object referencedObject) {

        this.referencedObject = referencedObject;
    }
}
