/*
 * Hands out java.text.Format objects for axis tick labels, chosen by axis and format type. The
 * formats are inner classes, so XLabelFormat can use the outer format string. On the X axis, the
 * FFT type scales values to whole numbers, the percentage type maps them onto an inverted 0 to 20
 * scale, and any other type appends nothing. On the Y axis, the percentage type adds a "%" suffix
 * and the other types append nothing. Every parseObject returns null, so these formats are used
 * only for output.
 */
package com.jalvaza.applib.plottools;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Helper class for creating axis labels.
 * XLabelFormat maps the value to a 0 to 20 label, XLabelFFTFormat scales 0..512 to 0..500,
 * the default formats leave the label empty.
 * YLabelFormat displays a percentage and shows any values under 10 with one decimal.
 */
public class XYPlotLabelFormatter {

    /**
     * These are plain ints compared with ==, so getFormat works only with these values.
     */
    public static int XAXIS = 0;
    public static int YAXIS = 1;

    public static int DEFAULT_EMG_FORMAT = 0;
    public static int EMG_PERCENTAGE_FORMAT = 1;
    public static int FFT_GRAPH_FORMAT = 2;

    private String format = "%.0f";

    /**
     * Any axis other than XAXIS is treated as Y, and an unknown formatType gets the empty-label
     * format for its axis.
     */
    public Format getFormat(int axis, int formatType) {
        if (axis == XAXIS) {
            if (formatType == FFT_GRAPH_FORMAT) {
                return new XLabelFFTFormat();
            } else if (formatType == EMG_PERCENTAGE_FORMAT) {
                return new XLabelFormat();
            } else {
                return new XLabelDefaultFormat();
            }
        } else {
            if (formatType == FFT_GRAPH_FORMAT) {
                return new YLabelDefaultFormat();
            } else if (formatType == EMG_PERCENTAGE_FORMAT) {
                return new YLabelFormat();
            } else {
                return new YLabelDefaultFormat();
            }
        }
    }

    private class XLabelDefaultFormat extends Format {

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // The buffer comes back unchanged, so nothing is added to the label.
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }

    }

    private class XLabelFormat extends Format {
        private DecimalFormat myPercentageFormat1 = new DecimalFormat("#");
        private DecimalFormat myPercentageFormat2 = new DecimalFormat("#.#");

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            StringBuffer ret = new StringBuffer();


            // The value is parsed from toString, so any Number works. 0 maps to 20, 100 to 10, 200
            // to 0, and anything above 200 goes negative.
            double newLabel = (1 - (Double.valueOf(object.toString()) / 200)) * 20;

            // clamp negative labels to 0
            if(newLabel < 0) newLabel = 0;

            // The outer "%.0f" rounds to a whole number: an input of 25 gives 17.5, which prints
            // as "18".
            String newLabelString = String.format(format, newLabel);

            ret.append(newLabelString);
            return ret;

        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    }

    private class YLabelDefaultFormat extends Format {

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }

    }

    private class XLabelFFTFormat extends Format {
        private DecimalFormat myPercentageFormat1 = new DecimalFormat("#");
        private int[] fromRange = {0, 512};
        private int[] toRange = {0, 500};

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            StringBuffer ret = new StringBuffer();

            // The cast needs a Double, unlike the other formats, which parse from toString.
            double value = (Double) object;

            // The value is scaled by 500/512 and floored, e.g. 256 gives 250 and 511 gives 499
            // (from 499.02).
            int newValue = (int) Math.floor(value / fromRange[1] * toRange[1]);

            ret.append(myPercentageFormat1.format(newValue, buffer, field));
            ret.append("");
            return ret;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    }

    private class YLabelFormat extends Format {
        private DecimalFormat myPercentageFormat1 = new DecimalFormat("#");
        private DecimalFormat myPercentageFormat2 = new DecimalFormat("#.#");

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            StringBuffer ret = new StringBuffer();


            // Values under 10 use "#.#" for one decimal, e.g. 7.26 prints "7.3%". Values of 10 or
            // more use "#", e.g. 45.6 prints "46%".
            if (Double.valueOf(object.toString()) < 10) {
                ret.append(myPercentageFormat2.format(object, buffer, field));
            } else {

                ret.append(myPercentageFormat1.format(object, buffer, field));

            }

            // The percent sign is added after either branch, so every Y label in this format ends
            // with "%".
            ret.append("%");
            return ret;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    }
}
