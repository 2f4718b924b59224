/*
 * Contract for a display filter driver: a driver turns a Settings2 filter state into its own
 * State, makes the command strings for a state or for one step of a fade between two states, and
 * keeps the last State it was set to. The helpers blend values on a 0 to 1000 progress scale and
 * fill in defaults for null fields.
 */
package eu.chainfire.lumen.drivers;

import eu.chainfire.lumen.Settings2;

abstract public class BaseDriver {
    abstract public String[] settingsFor(State state);
    abstract public String[] transitionSettings(State from, State to, int progress);

    /**
     * Subclasses must implement equals, because the controller compares a target state with the
     * stored one to decide whether a fade can be skipped; the two helpers treat null as equal only
     * to null.
     */
    abstract public static class State {
        @Override
        abstract public boolean equals(Object o);

        protected boolean equalsNullableInt(Integer a, Integer b) {
            if ((a == null) && (b == null)) return true;
            if ((a == null) || (b == null)) return false;
            return (a.intValue() == b.intValue());
        }

        protected boolean equalsNullableBoolean(Boolean a, Boolean b) {
            if ((a == null) && (b == null)) return true;
            if ((a == null) || (b == null)) return false;
            return (a.booleanValue() == b.booleanValue());
        }
    }

    public abstract boolean isModeSupported(Settings2.FilterMode m);
    public abstract boolean acceptsMode(Settings2.FilterMode m);

    public abstract State stateFor(Settings2.FilterState fs);

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    private State state = null;

    // fraction runs from 0 to 1000
    protected float interpolate(float a, float b, int fraction) {
        return a + (((b - a) * fraction) / 1000.0f);
    }

    protected int interpolateInt(int a, int b, int fraction) {
        // Example: 20 to 10 at fraction 250 gives 20 + (int)(-2.5) = 18, because the cast
        // truncates toward zero.
        return a + (int)((((float) b - a) * fraction) / 1000.0f);
    }

    protected boolean booleanOrDefault(Boolean b, boolean def) {
        return (b == null) ? def : b;
    }

    protected int intOrDefault(Integer b, int def) {
        return (b == null) ? def : b;
    }

    protected int clamp(int t, int min, int max) {
        if (t < min) return min;
        if (t > max) return max;
        return t;
    }

    protected int interpolateNullableInt(Integer a, Integer b, int def, int fraction) {
        a = intOrDefault(a, def);
        b = intOrDefault(b, def);
        return a + (int)((((float) b - a) * fraction) / 1000.0f);
    }

    protected boolean resolveBoolean(Boolean local, Boolean global, boolean def, int fraction) {
        return booleanOrDefault(global, def);
    }
}
