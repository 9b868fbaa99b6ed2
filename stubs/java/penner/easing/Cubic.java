// Stand-in for Robert Penner's easing equations (penner.easing): cubic curves.
// t: time, b: start value, c: change in value, d: duration.
package penner.easing;

public final class Cubic {

    private Cubic() {
    }

    public static float easeIn(float t, float b, float c, float d) {
        float x = t / d;
        return c * x * x * x + b;
    }

    public static float easeOut(float t, float b, float c, float d) {
        float x = t / d - 1;
        return c * (x * x * x + 1) + b;
    }
}
