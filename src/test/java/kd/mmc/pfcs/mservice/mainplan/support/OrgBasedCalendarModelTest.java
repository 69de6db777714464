/*
 * Loads one calendar record into the stub database and checks how OrgBasedCalendarModel finds
 * working days around a date, both directly and after a Java serialization round trip. getDate
 * takes a date, a direction flag and an optional number of working days to step. With true it
 * looks back and with false it looks forward. A day that has no calendar entry is skipped like the
 * holiday.
 */
package kd.mmc.pfcs.mservice.mainplan.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSON;

import kd.bos.db.StubDatabase;

class OrgBasedCalendarModelTest {

    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /** Mon 01-04 working, Tue 01-05 holiday, Wed 01-06 without an entry, Thu and Fri working. */
    @BeforeAll
    static void load() {
        // Clears the stub database first so only this calendar record is present when the model
        // reads it.
        StubDatabase.reset();
        StubDatabase.loadRecords(JSON.parseObject("{\"mpdm_calendar\": [{\"id\": 501, \"issatrest\": true, \"issunrest\": true,"
                + " \"dateentry\": [{\"workdate\": \"2027-01-04\", \"datetype\": 1}, {\"workdate\": \"2027-01-05\", \"datetype\": 3},"
                + " {\"workdate\": \"2027-01-07\", \"datetype\": 1}, {\"workdate\": \"2027-01-08\", \"datetype\": 1}]}]}"));
    }

    static String day(Calendar cal) {
        return DAY.format(cal.getTime());
    }

    @Test
    void aDayWithoutAnEntryCountsAsARestDay() throws Exception {
        OrgBasedCalendarModel calendar = new OrgBasedCalendarModel(501L);
        // Starting on Wednesday, which has no entry, looking back skips the Tuesday holiday and
        // lands on Monday. Looking forward lands on Thursday.
        assertEquals("2027-01-04", day(calendar.getDate(DAY.parse("2027-01-06"), true)));
        assertEquals("2027-01-07", day(calendar.getDate(DAY.parse("2027-01-06"), false)));
        // One working day back also gives Monday, so the non-working start day is not counted as a
        // step.
        assertEquals("2027-01-04", day(calendar.getDate(DAY.parse("2027-01-06"), true, 1)));
        // Two working days forward: Thursday is the first and Friday the second.
        assertEquals("2027-01-08", day(calendar.getDate(DAY.parse("2027-01-06"), false, 2)));
    }

    @Test
    void aCalendarReadBackFindsTheSameWorkingDays() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // writeObject throws NotSerializableException unless the model and every object it
            // holds are Serializable.
            out.writeObject(new OrgBasedCalendarModel(501L));
        }
        OrgBasedCalendarModel calendar = (OrgBasedCalendarModel) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The restored model gives the same answers. Tuesday resolves back to Monday, and two
        // working days from Monday reach Friday because Tuesday and Wednesday are not working
        // days.
        assertEquals("2027-01-04", day(calendar.getDate(DAY.parse("2027-01-05"), true)));
        assertEquals("2027-01-08", day(calendar.getDate(DAY.parse("2027-01-04"), false, 2)));
    }
}
