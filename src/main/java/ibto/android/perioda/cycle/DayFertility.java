/*
 * Categories a day can fall into; UNKNOWN is used when no calculator is available.
 */
package ibto.android.perioda.cycle;

public enum DayFertility {
	FERTILE, NOT_FERTILE, OVULATION_DAY, PROBABLY_NOT_FERTILE, MENSTRUAL_FIRST_DAY, UNKNOWN;
}
