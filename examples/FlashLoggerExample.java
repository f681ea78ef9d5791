import com.melrarex.driver.flash.MemFlash;
import com.melrarex.flashlogger.DataSet;
import com.melrarex.flashlogger.FlashLogger;
import com.melrarex.flashlogger.FlashLoggerDumper;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of the device library: writes a few data sets through FlashLogger onto a MemFlash,
 * reads them back and prints them with FlashLoggerDumper. Needs the VM stand-in (see README).
 */
public class FlashLoggerExample {

    public static void main(String[] args) throws Exception {
        System.loadLibrary("preon32vm");
        FlashLogger log = new FlashLogger(new MemFlash(4096, 2048, 1024, 256));
        String[] lines = { "temperature=21.5", "humidity=40", "pressure=1013" };
        for (String line : lines) {
            // Each set is written as one whose checksum counts as valid. DataSet does not keep the
            // position argument.
            log.writeDataSet(new DataSet(line.getBytes(), true, 0));
        }
        log.moveToFirst();
        List<DataSet> sets = new ArrayList<DataSet>();
        // The loop relies on readDataSet returning null once no data set is left.
        for (DataSet set; (set = log.readDataSet()) != null;) {
            sets.add(set);
        }
        new FlashLoggerDumper(sets).dump(System.out);
    }
}
