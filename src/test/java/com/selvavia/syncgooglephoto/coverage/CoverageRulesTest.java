/*
 * Checks the coverage rules on a temporary library tree. CoverageScanner counts media per
 * year/month folder. SelectionPlan turns the months between the earliest scanned month and a given
 * end month into labelled ranges, leaving out months that have files and months that are marked.
 * CoverageMarksStore keeps per-month marks in a properties file and reloads them.
 */
package com.selvavia.syncgooglephoto.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The counting, plan and marks rules of job 12 (coverage). */
class CoverageRulesTest {

    @TempDir
    Path root;

    /**
     * Writes a 10-byte file at rel and creates its parent folders first; the fixed size keeps byte
     * totals predictable.
     */
    void file(String rel) throws Exception {
        Files.write(Files.createDirectories(root.resolve(rel).getParent()).resolve(root.resolve(rel).getFileName()),
                new byte[10]);
    }

    @Test
    void scanCountsDatedMonthsAndUnknownAndThePlanSkipsMarkedMonths() throws Exception {
        for (String rel : List.of("2015/03/a.jpg", "2015/7/b.jpg", "2015/09/c.mp4", "2015/09/d.JPG",
                "2015/09/notes.txt", "2015/09/e.jpg.part", "2015/09/sub/deep.jpg", "2015/13/x.jpg",
                "vignettes/2015/10/a.jpg", "photos/y.jpg", "unknown/u.jpg", "unknown/album/v.mov")) {
            file(rel);
        }
        CoverageReport report = new CoverageScanner().scan(root);
        assertEquals(List.of(YearMonth.of(2015, 3), YearMonth.of(2015, 7), YearMonth.of(2015, 9)),
                List.copyOf(report.getMonths().keySet()));
        CoverageReport.MonthStats sept = report.get(YearMonth.of(2015, 9));
        // September counts d.JPG as a photo and c.mp4 as a video, 20 bytes in all; notes.txt, the
        // .part file and the sub-folder file are left out. Unknown holds 2 files, one of them
        // nested, and the total of 6 is a, b, c, d plus those 2.
        assertEquals(List.of(1L, 1L, 20L, 2L, 6L), List.of(sept.getPhotos(), sept.getVideos(), sept.getBytes(),
                report.getUnknownCount(), report.getTotalFiles()));

        // From March 2015 to February 2016, the months with files (3, 7 and 9) and marked October
        // are skipped. That leaves 3 + 1 + 4 = 8 months in three ranges.
        List<SelectionPlan.Range> plan = SelectionPlan.compute(report,
                Map.of(YearMonth.of(2015, 10), CoverageMarksStore.Mark.COMPLETE), YearMonth.of(2016, 2));
        assertEquals(List.of("avr. – juin 2015", "août 2015", "nov. 2015 – févr. 2016"),
                plan.stream().map(SelectionPlan.Range::label).toList());
        assertEquals(8, SelectionPlan.totalMonths(plan));
        // With nothing scanned and null marks, the plan is empty rather than every month up to the
        // end.
        assertEquals(List.of(), SelectionPlan.compute(new CoverageScanner().scan(root.resolve("none")), null,
                YearMonth.of(2016, 2)));
    }

    @Test
    void marksAreKeptInTheirFile() throws Exception {
        Path file = root.resolve("data/coverage-marks.properties");
        CoverageMarksStore store = new CoverageMarksStore(file);
        store.set(YearMonth.of(2015, 1), CoverageMarksStore.Mark.COMPLETE);
        store.set(YearMonth.of(2015, 2), CoverageMarksStore.Mark.NOTHING);
        // Setting null removes the mark, so only February survives a reload.
        store.set(YearMonth.of(2015, 1), null);
        assertEquals(Map.of(YearMonth.of(2015, 2), CoverageMarksStore.Mark.NOTHING), new CoverageMarksStore(file).all());

        // On load, a key that is not a month and an unknown value are both dropped. Spaces and
        // letter case around a valid value are tolerated.
        Files.writeString(file, "bad=complete\n2015-03=weird\n2015-04 = Complete \n");
        assertEquals(Map.of(YearMonth.of(2015, 4), CoverageMarksStore.Mark.COMPLETE), new CoverageMarksStore(file).all());
    }
}
