package com.selvavia.syncgooglephoto.coverage;

import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calcule les trous de couverture : les mois manquants (aucune photo et
 * non marqués « rien » ni « complet ») sont regroupés en tranches de mois
 * consécutifs.
 */
public final class SelectionPlan {

    /** Tranche de mois consécutifs manquants. */
    public record Range(YearMonth from, YearMonth to) {

        public int months() {
            // Inclusive count: for Sept. to Dec. 2015, until gives 3, plus 1 gives 4 months.
            return (int) (from.until(to, ChronoUnit.MONTHS) + 1);
        }

        /** {@code "sept. – déc. 2015"} ou {@code "sept. 2015 – janv. 2016"}. */
        public String label() {
            if (from.equals(to)) {
                return monthLabel(from);
            }
            // Within one year, the year is written only once, after the second month.
            if (from.getYear() == to.getYear()) {
                return shortMonth(from) + " – " + shortMonth(to) + " " + to.getYear();
            }
            return monthLabel(from) + " – " + monthLabel(to);
        }

        /** Libellé du premier mois de la tranche. */
        public String searchTerm() {
            return monthLabel(from);
        }

        private static String shortMonth(YearMonth ym) {
            return ym.getMonth().getDisplayName(TextStyle.SHORT, Locale.FRENCH);
        }

        static String monthLabel(YearMonth ym) {
            return shortMonth(ym) + " " + ym.getYear();
        }
    }

    private SelectionPlan() {}

    /**
     * Tranches manquantes, dans l'ordre chronologique
     * (du plus ancien au plus récent).
     *
     * @param marks marques par mois ({@code null} accepté)
     * @param last  fin minimale de la période examinée (prolongée jusqu'au
     *              dernier mois du rapport s'il est plus récent)
     */
    public static List<Range> compute(CoverageReport report,
                                      Map<YearMonth, CoverageMarksStore.Mark> marks,
                                      YearMonth last) {
        List<Range> ranges = new ArrayList<>();
        // No first month means nothing was counted on disk.
        if (report == null || report.getFirst() == null) {
            return ranges; // photothèque vide : rien à demander
        }
        // Period end is the later of the report's last month and last; last must not be null.
        YearMonth end = report.getLast() != null && report.getLast().isAfter(last)
                ? report.getLast() : last;

        YearMonth start = null;
        YearMonth prev = null;
        // The scan starts at the first month on disk, so gaps before it are never reported; empty
        // months after it, up to end, are.
        for (YearMonth ym = report.getFirst(); !ym.isAfter(end); ym = ym.plusMonths(1)) {
            CoverageReport.MonthStats stats = report.get(ym);
            boolean empty = stats == null || stats.getTotal() == 0;
            CoverageMarksStore.Mark mark = marks != null ? marks.get(ym) : null;
            // A marked month breaks a range exactly as a month with photos does.
            boolean missing = empty
                    && mark != CoverageMarksStore.Mark.NOTHING
                    && mark != CoverageMarksStore.Mark.COMPLETE;
            if (missing) {
                if (start == null) {
                    start = ym;
                }
                // prev always holds the latest missing month, which becomes the range end.
                prev = ym;
            } else if (start != null) {
                ranges.add(new Range(start, prev));
                start = null;
            }
        }
        // Closes a range that runs up to end. Example: photos in Jan and Apr, last = Jun, no marks
        // gives Feb–Mar and May–Jun.
        if (start != null) {
            ranges.add(new Range(start, prev));
        }
        return ranges;
    }

    /** Total de mois couverts par les tranches. */
    public static int totalMonths(List<Range> ranges) {
        return ranges.stream().mapToInt(Range::months).sum();
    }
}
