/*
 * Rounds a double half-up through its decimal string, so 2.675 at two places gives 2.68.
 */
package app.download.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    public static double round(double value, int places) {
        return new BigDecimal(String.valueOf(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
