package wt.maturity;

import wt.vc.baseline.Baseline;

/**
 * The baseline of a promotion notice: the iterations it promotes (see ThePromotionNoticeConfiguration).
 */
public interface MaturityBaseline extends Baseline {
}
