/*
 * Holds four loosely typed fields that serve two separate paths. The XML constructor fills a and b
 * with resource ids read from the state attributes. When b names a layout resource, it also keeps
 * a ConstraintSnapshot cloned from that inflated layout in d. The no-arg constructor leaves every
 * field at its default, and n later reads a and b as pixel sizes and c as the target View.
 */
package androidx.activity.result;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import insets.InsetsApplyListener;
import insets.InsetsSnapshot;
import layout.ConstraintSnapshot;
import layout.Styleables;

import java.util.ArrayList;

/**
 * Reads a state definition from XML or, used as an insets listener, adds the inset
 * to the target view's height and top padding.
 */
public final class i_2 implements InsetsApplyListener {
    /**
     * Resource id from attribute index 0 in the XML path; in n it is the base height, and a
     * negative value skips the height change.
     */
    public int a;

    /**
     * Starts at -1 in the XML path, which means no layout id was read; in n it is the base top
     * padding.
     */
    public int b;

    /**
     * An ArrayList in the XML path, but n casts it to View, so a View must be assigned here before
     * n runs.
     */
    public Object c;

    /**
     * ConstraintSnapshot cloned from the layout named by b, or null when b is not a layout
     * resource.
     */
    public Object d;

    public i_2(Context context, XmlResourceParser parser) {
        this.c = new ArrayList<>();
        this.b = -1;
        TypedArray array = context.obtainStyledAttributes(Xml.asAttributeSet(parser), Styleables.constraintState);
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = array.getIndex(i);
            // Attributes are matched by their index within the state styleable, not by resource
            // id.
            if (attr == 0) {
                this.a = array.getResourceId(attr, this.a);
            } else if (attr == 1) {
                this.b = array.getResourceId(attr, this.b);
                String type = context.getResources().getResourceTypeName(this.b);
                context.getResources().getResourceName(this.b);
                if ("layout".equals(type)) {
                    ConstraintSnapshot snapshot = new ConstraintSnapshot();
                    this.d = snapshot;
                    int layoutId = this.b;
                    // Inflating with a null parent and casting requires the layout's root to be a
                    // ConstraintLayout; any other root throws ClassCastException.
                    snapshot.cloneFrom((ConstraintLayout) LayoutInflater.from(context).inflate(layoutId, null));
                }
            }
        }
        // Recycled only after the loop, because getResourceId reads from the array.
        array.recycle();
    }

    public i_2() {
    }

    @Override
    public final InsetsSnapshot n(View view, InsetsSnapshot insets) {
        // Top edge of the insets for type mask 7, added to both the height and the padding below.
        int heightMarginOffset = insets.impl.getInsets(7).top;
        if (this.a >= 0) {
            View constraintSet = (View) c;
            ViewGroup.LayoutParams lp = constraintSet.getLayoutParams();
            // Example: a = 56 with a top inset of 24 gives a height of 80; the base stays in a, so
            // repeated calls do not accumulate.
            lp.height = this.a + heightMarginOffset;
            constraintSet.setLayoutParams(constraintSet.getLayoutParams());
        }
        View constraintSet2 = (View) c;
        // Top padding is replaced with b plus the inset rather than added to, and the other three
        // sides keep their current values.
        constraintSet2.setPadding(constraintSet2.getPaddingLeft(), this.b + heightMarginOffset, constraintSet2.getPaddingRight(), constraintSet2.getPaddingBottom());
        return insets;
    }
}
