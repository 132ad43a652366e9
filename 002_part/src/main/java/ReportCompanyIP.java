/*
 * Sends an HTTP GET to a fixed address with a company ID appended, then repeats it forever on its
 * own thread. main takes the ID from the single argument, or else from a line read on standard
 * input.
 */
import java.io.IOException;
import java.util.Scanner;

import org.jsoup.Jsoup;

public class ReportCompanyIP extends Thread {

	private String url = "http://ip.heartbeat.example/ip?id=";

	public static void main(String[] args) {
		ReportCompanyIP report = new ReportCompanyIP();
		if (args.length == 1) {
			report.url += args[0];
			report.start();
		} else {
			System.out.println("请设置自己的公司ID");
			Scanner sc = new Scanner(System.in);
			String cmd = sc.nextLine();
			if (cmd == null || cmd.length() == 0) {
				System.out.println("公司ID设置错误");
				return;
			}
			report.url += cmd;
			report.start();
		}
	}

	public void run() {
		while (true) {
			try {
				// A failed request is only printed, and the loop goes on to the next cycle.
				Jsoup.connect(url)
						.userAgent(
								"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/5.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; Tablet PC 2.0)")
						.timeout(10000).get();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println("心跳应答完成，暂停 10 分钟");
			try {
				// 3600 × 1000 = 3,600,000 ms, one hour; an interrupt is printed and the loop
				// continues.
				sleep(3600 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
