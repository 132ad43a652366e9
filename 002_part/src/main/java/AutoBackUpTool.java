/*
 * Runs a batch file through the Windows command shell once straight away and then every 24 hours
 * from 04:00 the next day, printing start and end times. main checks that the first argument names
 * a batch file. runBat calls run directly for the first pass, then hands this same TimerTask to a
 * new Timer, whose thread keeps the process alive for the later runs.
 */
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class AutoBackUpTool extends TimerTask implements Serializable {

	private static final long serialVersionUID = 1555697811802274146L;

	private static final int fONE_DAY = 1;

	private static final int fFOUR_AM = 4;

	private static final int fZERO_MINUTES = 0;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, so one run per day after the first scheduled one.
	 */
	private static final long PERIOD = 24 * 60 * 60 * 1000;

	private String bat = "";

	public AutoBackUpTool(String bat) {
		this.bat = bat;
	}

	@Override
	public void run() {
		try {
			System.out.println("开始备份，开始时间："+date2Str(new Date()));
			Process ps = Runtime.getRuntime().exec("cmd /c start " + bat);
			// No waitFor call follows, so the next line prints without waiting for the batch
			// process to end.
			ps.getInputStream();
			System.out.println("备份完成，结束时间："+date2Str(new Date()));
		} catch (IOException e) {
			System.out.println("执行BAT文件失败");
			System.out.println(e.getMessage());
		}
	}

	public void runBat() {
		run();
		System.out.println("第二天凌晨4点开始备份");
		Timer timer = new Timer();
		// A TimerTask can be scheduled only once, so calling runBat twice on one instance makes
		// schedule throw IllegalStateException.
		timer.schedule(this, getTomorrowMorning4am(), PERIOD);
	}

	public static String date2Str(Date date) {
		if (date == null) {
			return "";
		} else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			return simpleDateFormat.format(date);
		}
	}
	
	public static Date getTomorrowMorning4am() {
		Calendar tomorrow = new GregorianCalendar();
		// Adds a day, then rebuilds that day at 04:00:00. A start at 02:00 on day N therefore
		// yields 04:00 on day N+1, not 04:00 the same day.
		tomorrow.add(Calendar.DATE, fONE_DAY);
		Calendar result = new GregorianCalendar(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE),
				fFOUR_AM, fZERO_MINUTES);
		return result.getTime();
	}

	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("请设置需要执行的BAT文件名");
			return;
		}
		String cmd = args[0];
		if (cmd == null || cmd.trim().length() == 0) {
			System.out.println("设置的BAT文件名为空");
			return;
		}
		AutoBackUpTool tool = new AutoBackUpTool(cmd);
		tool.runBat();
	}
}
