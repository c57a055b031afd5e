package com.ralnenor;

/**
 * The name Charge uses for AmountUtil.
 */
public class AmountUtils extends AmountUtil {
}
