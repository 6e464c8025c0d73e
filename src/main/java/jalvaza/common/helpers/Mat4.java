/*
 * Holds a 4x4 matrix as sixteen doubles in a flat array that starts as the identity, and prints it
 * as four rows of four values.
 */
package jalvaza.common.helpers;

public class Mat4 {
    /**
     * Entry r*4+c is printed as row r, column c; the array is public, and Quaternion.rotationMat4
     * fills it in place.
     */
    public double abcd[] =
            {1, 0, 0, 0,
             0, 1, 0, 0,
             0, 0, 1, 0,
             0, 0, 0, 1};

    public String toString() {
        return
                "( \n" +
                        String.format("%5.2f %5.2f %5.2f %5.2f", abcd[0], abcd[1], abcd[2], abcd[3]) + "\n" +
                        String.format("%5.2f %5.2f %5.2f %5.2f", abcd[4], abcd[5], abcd[6], abcd[7]) + "\n" +
                        String.format("%5.2f %5.2f %5.2f %5.2f", abcd[8], abcd[9], abcd[10], abcd[11]) + "\n" +
                        String.format("%5.2f %5.2f %5.2f %5.2f", abcd[12], abcd[13], abcd[14], abcd[15]) + "\n" +
                        ")\n";
    }
}
