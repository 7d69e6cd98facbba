/*
 * Holds five immutable post-bidding settings with value semantics. equals compares every field,
 * using Float.compare for the floats, and hashCode and toString combine the same fields.
 */
package pellevan.saykit.ads;

public final class PostBiddingConfig {

  public final float coefficient;
  public final LoadMode frequency;
  public final int times;
  public final int tryPostBidding;
  public final float retryDelay;

  /**
   * The parameter order differs from the field order, and loadMode is stored as frequency.
   */
  public PostBiddingConfig(int times, LoadMode loadMode, float coefficient, float retryDelay, int tryPostBidding) {
    this.times = times;
    this.frequency = loadMode;
    this.coefficient = coefficient;
    this.retryDelay = retryDelay;
    this.tryPostBidding = tryPostBidding;
  }

  public final float getCoefficient() {
    return this.coefficient;
  }

  public final LoadMode getFrequency() {
    return this.frequency;
  }

  public final float getRetryDelay() {
    return this.retryDelay;
  }

  public final int getTimes() {
    return this.times;
  }

  public final int getTryPostBidding() {
    return this.tryPostBidding;
  }

  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PostBiddingConfig)) {
      return false;
    }
    PostBiddingConfig config = (PostBiddingConfig) other;
    if (this.times != config.times) {
      return false;
    }
    // Compared with !=, so two configs match only when they hold the same LoadMode instance.
    if (frequency != config.frequency) {
      return false;
    }
    // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==, which
    // keeps equals consistent with Float.hashCode.
    if (Float.compare(coefficient, config.coefficient) != 0) {
      return false;
    }
    if (Float.compare(retryDelay, config.retryDelay) != 0) {
      return false;
    }
    return this.tryPostBidding == config.tryPostBidding;
  }

  public final int hashCode() {
     // Folds the fields as ((((times*31 + frequency)*31 + coefficient)*31 + retryDelay)*31 +
     // tryPostBidding); a null frequency throws NullPointerException here.
     return Integer.hashCode(tryPostBidding) +
             (Float.hashCode(retryDelay) +
                     (Float.hashCode(coefficient) +
                             (frequency.hashCode() +
                                     Integer.hashCode(times) * 31) * 31) * 31) * 31;
  }

  public final String toString() {
    return "PostBiddingConfig(times=" + this.times + ", frequency=" + this.frequency + ", coefficient=" + this.coefficient + ", retryDelay=" + this.retryDelay + ", tryPostBidding=" + this.tryPostBidding + ")";
  }

}
