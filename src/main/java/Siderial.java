/*
 * An AWT applet that can also run stand-alone inside a Frame and shows Greenwich and local
 * siderial time, plus the value to set on an RA dial for a star. init first detects whether an
 * applet context exists, then loads a saved longitude from a properties file in the user's home
 * directory when stand-alone, then builds the GUI. start launches a thread that calls calculate
 * every five seconds, and the Run button calls it too. calculate reads the three input fields and
 * writes the three result fields; Exit saves the longitude, then quits.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 *
 *  Java Applet which computes Local (Siderial) Time, and the value to set
 *  the RA dial for a star of the given right ascension.
 *  The applet can run as a stand-alone program, or impersonate an applet by
 *  running inside a Frame.
 *
 */
public class Siderial extends Applet {

    /**
     * Created only when stand-alone and stays null in applet mode, so every use of it is reached
     * only when _isApplet is false.
     */
    private Properties      _properties;
    private TextField       _longitudeValue;
    private TextField       _rectAscHourValue;
    private TextField       _rectAscMinValue;
    private TextField       _gstValue;
    private TextField       _lstValue;
    private TextField       _raDialValue;

    /**
     * Set in init before createGui runs, and decides both whether the ini file is read and whether
     * an Exit button exists.
     */
    private boolean         _isApplet;


    /**
     * init must build the components before the applet is added and packed, so that pack sizes the
     * frame to them. Closing the window exits without saving the longitude, unlike the Exit
     * button.
     */
    public static void main(String[] argv) {

        Frame f = new Frame("Siderial - (c) jdoe 2003");
        Siderial fun = new Siderial();

        fun.init();
        f.add(fun);
        f.pack();
        f.setVisible(true);
        f.setLocation(1, 20);
        f.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent ev) {System.exit(0);}});
        fun.start();

    }// main

    public void init() {

        // getAppletContext() fails when there is no applet stub, i.e. when run stand-alone
        try {
            getAppletContext();
            _isApplet = true;
        } 
        catch (NullPointerException e) {
            _isApplet = false;
        }// catch

        if(!_isApplet) {
            try {
                _properties = new Properties();
                String usr = System.getProperty("user.home");
                File f = new File(usr, "Siderial.ini");
                // A missing file leaves the properties empty, so the longitude field falls back to
                // "0."; read errors are printed and otherwise ignored.
                if(f.exists()) {
                    FileInputStream in = new FileInputStream(f);
                    _properties.load(in);
                    in.close();
                }// if
            } 
            catch(Exception e) {
                e.printStackTrace();
            }// catch
        }// if

        createGui();

    }// init

    /**
     * The new thread calculates immediately, so the result fields fill without pressing Run.
     */
    public void start() {
        (new TimerThread(this)).start();
    }// start

    private void createGui() {

        Panel p1 = new Panel(new BorderLayout());
        p1.setBackground(Color.cyan);

        Label l1 = new Label("*** Calculator for local siderial time ***", Label.CENTER);
        l1.setBackground(Color.yellow);
        p1.add(l1, BorderLayout.NORTH);

        // Zero rows means any number of rows in two columns, so each label pairs with the field
        // added right after it.
        Panel p2 = new Panel(new GridLayout(0,2));
        p2.add(new Label("Longitude (E neg.)"));
        _longitudeValue = new TextField(10);
        String lonText = null;
        if(!_isApplet) lonText = _properties.getProperty("Longitude");
        if(lonText != null) _longitudeValue.setText(lonText);
        else _longitudeValue.setText("0.");
        p2.add(_longitudeValue);

        p2.add(new Label("Star RA hours"));
        _rectAscHourValue = new TextField(10);
        p2.add(_rectAscHourValue);
        _rectAscHourValue.setText("0.");

        p2.add(new Label("Star RA minutes"));
        _rectAscMinValue = new TextField(10);
        p2.add(_rectAscMinValue);
        _rectAscMinValue.setText("0.");

        p2.add(new Label("Zulu Siderial time"));
        _gstValue = new TextField(10);
        p2.add(_gstValue);

        p2.add(new Label("Local siderial time"));
        _lstValue = new TextField(10);
        p2.add(_lstValue);

        p2.add(new Label("RA dial value"));
        _raDialValue = new TextField(10);
        p2.add(_raDialValue);

        p1.add(p2, BorderLayout.CENTER);

        Panel p3 = new Panel();

        // add listener and buttons etc ...
        MyListener ml = new MyListener();

        // MyListener dispatches on the action command, which defaults to the button label, so
        // these labels must match the strings it compares.
        Button b1 = new Button("Run");
        b1.addActionListener(ml);
        p3.add(b1);

        if(!_isApplet) {
            Button b3 = new Button("Exit");
            b3.setBackground(Color.red);
            b3.addActionListener(ml);
            p3.add(b3);
        }// if

        p1.add(p3, BorderLayout.SOUTH);

        setLayout(new GridLayout(1,1));
        add(p1);

    }// createGui

    /**
     * Writes whatever longitude text is present, without validation, over the ini file; any
     * failure is silently dropped.
     */
    private void saveConfig() {
        try {
            _properties.put("Longitude", _longitudeValue.getText());
            String usr = System.getProperty("user.home");
            File f = new File(usr, "Siderial.ini");
            FileOutputStream out = new FileOutputStream(f);
            _properties.save(out, "Properties for the Siderial program");
            out.close();
        } 
        catch(Exception e) {
        }
    }// saveConfig

    /**
     *  Computes Greenwich and local siderial time and the RA dial value
     *  from the current UTC time and the entered values.
     */
    private void calculate() {

        // Only hour and minute are used, so seconds are ignored. A non-numeric field makes
        // parseDouble throw; the timer thread swallows it, but the Run path does not catch it.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int day = c.get(Calendar.DAY_OF_MONTH);   // 1 to 31
        int month = c.get(Calendar.MONTH) + 1; // Returns 0 to 11)
        int year = c.get(Calendar.YEAR);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        double longitude = Double.parseDouble(_longitudeValue.getText());
        double inRa = Double.parseDouble(_rectAscHourValue.getText()) + 
                      Double.parseDouble(_rectAscMinValue.getText())/60;

        //--------------------------------------------------------
        // Days since J2000.0 (with time of day), then the
        // Greenwich siderial angle in degrees
        //--------------------------------------------------------
        double diy = (275 * month/9);
        double dij = (7*(year + (month + 9)/12)/4);
        // Integer division in diy and dij yields a day count relative to J2000.0. For example,
        // 2000-01-01 at 12:00 UT gives diy=30 and dij=3500, so d=-0.5, and adding 12/24 gives d=0.
        double d = (367.0*year - dij) + diy + day - 730531.5D;
        double ut = hour + (minute/60.0);
        d = d + (ut/24);
        // For d=0 this is 280.46°, which is 18.697 h and displays as "18:41". The angle grows
        // without bound and is reduced with % 360 only where it is used.
        double gstDegrees = 280.46061837 + 360.98564736629*d;

        //--------------------------------------------------------
        // local siderial time in hours: subtract the longitude
        // (degrees, east negative) and bring into 0-24h
        //--------------------------------------------------------
        double siderial = ((gstDegrees % 360) - longitude)/360 * 24;
        // Longitude is subtracted because east is entered as negative: 30° of GST at longitude 60
        // gives -2 h, which is lifted to 22 h. The following % 24 handles overflow, for example
        // 350° with -30 gives 25.33 h, which becomes 1.33 h.
        if (siderial < 0D) siderial += 24D;
        siderial = siderial % 24D;

        //--------------------------------------------------------
        // dial value: local siderial time minus the star RA
        //--------------------------------------------------------
        double dialHours = siderial - inRa;
        // With LST 13.697 h and RA 20 h, the result of -6.303 becomes 17.697 h ("17:41").
        if(dialHours < 0D) dialHours = dialHours + 24D;

        _gstValue.setText(formatTime((gstDegrees % 360)/360 * 24));
        _lstValue.setText(formatTime(siderial));
        _raDialValue.setText(formatTime(dialHours));

    }// calculate

    /**
     * Truncates rather than rounds, pads only the minutes: 8.197 gives 8 and 11.82 minutes, so
     * "8:11".
     */
    private String formatTime(double d) {
        StringBuffer sb = new StringBuffer();
        int hour = (int)d;
        sb.append(hour).append(':');
        int minute = (int)(60*(d - hour));
        if(minute < 10) sb.append('0');
        sb.append(minute);
        return sb.toString();
    }// formatTime

    private class MyListener implements ActionListener {
        public void actionPerformed(ActionEvent ev) {
            String cmd = ev.getActionCommand();
            if(cmd.equals("Exit")) {
                saveConfig();
                System.exit(0);
            }// if
            else if(cmd.equals("Run")) {
                calculate();
            }// else if
        }// actionPerformed
    }// MyListener

    /**
     *  Recalculates every five seconds.
     */
    private static class TimerThread extends Thread {

        private final Siderial owner;

        private TimerThread(Siderial owner) {
            this.owner = owner;
        }

        /**
         * The inner catch keeps the loop alive after calculate fails, for example on bad input;
         * only an exception from sleep, such as an interrupt, reaches the outer catch and ends the
         * thread.
         */
        public void run() {
            try {
                for(;;) {
                    try {
                        owner.calculate();
                    } 
                    catch(Exception e) {
                    }
                    Thread.sleep(5*1000L);
                }// for;;
            } 
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }// TimerThread

}// Siderial
