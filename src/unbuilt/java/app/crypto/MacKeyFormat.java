/*
 * Memberless abstract t1.b_2 subtype, returned by MacKeyParams.getOutputFormat.
 */
package app.crypto;

public abstract class MacKeyFormat extends t1.b_2 {

}
