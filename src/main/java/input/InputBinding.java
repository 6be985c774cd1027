/*
 * Holds one named, captioned input action and its ordered list of gesture alternatives, and
 * converts them to and from a single text line. writeLine emits "name::" followed by each
 * gesture's written form joined by ';'. parseLine expects that name and value already split into
 * two list items, and feeds each ';'-separated piece back into the existing gesture at the same
 * index. The validity and duplicate checks delegate to IGesture.hasDuplicates, and resetStates
 * forwards to every gesture.
 */
package input;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class InputBinding {
    private String m_sName;

    @NotNull
    protected List<IGesture> m_vGestures;

    @NotNull
    public String getName() {
        return m_sName;
    }

    @NotNull
    public List<IGesture> getGestures() {
        return m_vGestures;
    }

    @NotNull
    private final RvTranslation m_caption;

    @NotNull
    public RvTranslation getCaption() {
        return m_caption;
    }

    @NotNull
    public RvTranslation getTooltip() {
        return m_caption.getTooltip();
    }

    public InputBinding(@NotNull final String sName, @NotNull final RvTranslation caption, final MouseGesture... gestures) {
        m_sName = Objects.requireNonNull(sName, "Binding must contain unique non-null identifier name");
        m_caption = Objects.requireNonNull(caption, "Binding requires a caption.");
        // Varargs may be empty, giving a binding with no gestures until some are added.
        m_vGestures = RvUtil.listCloneOf(gestures);
    }

    @Deprecated
    public InputBinding(@NotNull final InputBinding source) {
        // Starts with an empty gesture list, then appends the source's gesture objects themselves,
        // so both bindings share the same gesture instances.
        this(source.getName(), source.getCaption());
        this.m_vGestures.addAll(source.getGestures());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(String.format("Binding %s (%s): [", this.getCaption().toString(),
                this.getTooltip().toString()));
        for (IGesture g : getGestures()) {
            s.append(g.toString() + "\n");
        }
        s.append("]");
        return s.toString();
    }

    @NotNull
    public boolean isValid() {
        return !IGesture.hasDuplicates(this.getGestures());
    }

    /**
     * All gestures of all bindings are pooled into one list before checking, so a gesture used by
     * two different bindings is caught as well as one repeated inside a single binding.
     */
    public static boolean hasDuplicates(final InputBinding... bindings) {
        final List<IGesture> gestures = new ArrayList<>();
        for (InputBinding b : bindings) {
            gestures.addAll(b.getGestures());
        }
        return IGesture.hasDuplicates(gestures);
    }

    /**
     * params.get(0) must be the binding name and params.get(1) the ';'-joined gesture text, so the
     * list needs at least two items when the name matches. Returns true whenever the name matches,
     * even if a piece fails to parse; errors are only logged.
     */
    public boolean parseLine(final List<String> params) {
        if (!Objects.equals(getName(), params.get(0))) {
            // no match to binding
            return false;
        }
        String sVal = params.get(1);
        String[] sBindings = sVal.split(";");
        for (int i = 0; i < sBindings.length; i++) {
            String sBinding = sBindings[i];
            // Only existing gestures are overwritten in place: with two gestures, "a;b;c" updates
            // indexes 0 and 1 and logs an error for "c". Fewer pieces leave the remaining gestures
            // unchanged.
            if (i >= this.getGestures().size()) {
                Rvlog.logger.error("Cannot add NEW alternate bindings yet!");
            } else {
                IGesture g = this.getGestures().get(i);
                if (!g.parse(sBinding)) {
                    Rvlog.logger.error("Error parsing!");
                }
            }
        }

        return true;
    }

    public String writeLine() {
        // With gestures written as "x" and "y", a binding named "Zoom" gives "Zoom::x;y"; no
        // gestures give "Zoom::".
        StringBuilder s = new StringBuilder(this.getName() + "::");
        for (int i = 0; i < this.getGestures().size(); i++) {
            if (i > 0) {
                s.append(";");
            }
            IGesture g = this.getGestures().get(i);
            s.append(g.write());
        }
        return s.toString();
    }

    public boolean isEquivalent(InputBinding bindingNew) {
        // The sizes are compared first, so the index loop below never runs past either list and
        // getGesture never returns null here.
        if (getGestures().size() != bindingNew.getGestures().size()) {
            return false;
        }
        for (int i = 0; i < getGestures().size(); i++) {
            if (!bindingNew.getGesture(i).equals(this.getGesture(i))) {
                return false;
            }
        }
        return true;
    }

    private IGesture getGesture(final int i) {
        return i >= this.getGestures().size() ?
                null :
                this.m_vGestures.get(i);
    }

    public void resetStates() {
        for (IGesture g : this.getGestures()) {
            g.resetStates();
        }
    }
}
