/*
 * Brings a local web application folder in line with a remote manifest. main downloads the
 * manifest to upgrade.txt in the working directory and passes it to parseUpgradeFile. That method
 * reads each line as an expected MD5 and a relative path, and downloads path plus .txt whenever
 * the local file is missing or its MD5 differs. Paths that resolve outside the base folder are
 * skipped. Afterwards, WEB-INF/lib files not named in any manifest path containing .jar are
 * deleted.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class UpgradeManager {

	private static final String UPGRADE_URL = "https://updates.vendor.example/upgrade.txt";

	private static final String UPGRADE_FOLDER_URL = "https://updates.vendor.example/upgrade/";

	private static final String UPGRADE_LOCAL_BASE_FOLDER = "../tomcat/webapps/qikebao";

	public static void main(String[] args) {
		UpgradeManager manager = new UpgradeManager();
		System.out.println("开始下载升级配置文件");
		try {
			File file = new File("upgrade.txt");
			manager.download(UPGRADE_URL, file);
			System.out.println("升级配置文件下载成功");
			System.out.println("开始分析是否需要升级");
			manager.parseUpgradeFile(file);
			System.out.println("升级文件分析完成");
		} catch (MalformedURLException e) {
			System.out.println("配置文件下载失败");
			e.printStackTrace();
			System.exit(0);
		} catch (IOException e) {
			System.out.println("配置文件下载失败");
			e.printStackTrace();
			System.exit(0);
		}
	}

	private void parseUpgradeFile(File file) {
		List<String> lines = readUpgradeFile(file);
		// Null comes back only for a null file. An empty list passes through, leaving jars empty,
		// so the cleanup below deletes every file in WEB-INF/lib.
		if (lines == null) {
			System.out.println("升级用的配置文件为空");
			return;
		}
		File folder = new File(UPGRADE_LOCAL_BASE_FOLDER);
		List<String> jars = new ArrayList<String>();
		for (String line : lines) {
			List<String> arr = parseLine(line);
			if (arr == null || arr.size() != 2) {
				continue;
			}
			String md5 = arr.get(0);
			String filePath = arr.get(1);
			if (md5 == null || md5.trim().length() == 0 || filePath == null
					|| filePath.trim().length() == 0) {
				continue;
			}
			// 记录服务器上Jar包的路径，方便清理客户端不需要的包
			if( filePath.contains(".jar")){
				jars.add(filePath);
			}
			final File localFile = new File(folder, filePath);
			// Canonicalizing resolves "..", so a path like ../../x is rejected rather than written
			// outside the base folder.
			if (!isInsideFolder(folder, localFile)) {
				continue;
			}
			String downloadUrl = null;
			if (!localFile.exists()) {
				// The manifest path plus ".txt" is appended to the remote folder; for example,
				// WEB-INF/lib/a.jar is fetched as WEB-INF/lib/a.jar.txt and saved under its own
				// name.
				downloadUrl = UPGRADE_FOLDER_URL + filePath + ".txt";
				try {
					download(downloadUrl, localFile);
					System.out.println("更新了文件：" + filePath);
				} catch (MalformedURLException e) {
					System.out.println("文件下载失败：" + downloadUrl);
				} catch (IOException e) {
					System.out.println("文件下载失败：" + downloadUrl);
				}
				continue;
			} else {
				// getFileMD5 returns null on failure, and null never equals md5, so an unreadable
				// file is downloaded again.
				String localMD5 = getFileMD5(localFile);
				if (md5.equals(localMD5)) {
					continue;
				}else{
					try {
						downloadUrl = UPGRADE_FOLDER_URL + filePath + ".txt";
						download(downloadUrl, localFile);
						System.out.println("更新了文件：" + filePath);
					} catch (MalformedURLException e) {
						System.out.println("文件下载失败：" + downloadUrl);
					} catch (IOException e) {
						System.out.println("文件下载失败：" + downloadUrl);
					}
					continue;
				}
			}
		}
		// 删除客户端多余的Jar包
		File jarFolder = new File(folder, "/WEB-INF/lib");
		if( !jarFolder.exists() || !jarFolder.isDirectory() ){
			return;
		}
		File[] files = jarFolder.listFiles();
		for(File jar :files){
			if( jar.isDirectory()){
				continue;
			}
			// isExist matches by substring. A local util.jar is kept if any recorded path such as
			// WEB-INF/lib/myutil.jar contains that name.
			if( !isExist(jars,jar.getName())){
				jar.delete();
				System.out.println("删除了不需要的文件："+jar.getName());
			}
		}
	}

	// 返回MD5和文件路径
	private List<String> parseLine(String line) {
		if (line == null || line.trim().length() == 0) {
			return null;
		}
		// Splits at the first '|'. Lines with no '|', or with '|' first or last, give null. The
		// path drops its last four characters, so "abc|dir/x.jar.bak" gives "abc" and "dir/x.jar".
		// The segment after '|' needs at least four characters, or substring throws.
		int idx = line.indexOf('|');
		if (idx <= 0) {
			return null;
		} else if (idx >= line.length() - 1) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		String md5 = line.substring(0, idx);
		String filePath = line.substring(idx + 1, line.length() -4 );
		items.add(md5);
		items.add(filePath);
		return items;
	}

	private boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The appended separator stops a sibling such as base2 from matching base, and rejects
			// the base folder itself.
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isExist(List<String> list, String name) {
		if (name == null || name.trim().length() == 0) {
			return false;
		}
		if( list == null || list.size() == 0 ){
			return false;
		}
		for(String f :list){
			if( f.contains(name)){
				return true;
			}
		}
		return false;
	}

	private void download(String url, File file) throws MalformedURLException,
			IOException {
		// Commons IO creates missing parent folders and replaces any existing file.
		FileUtils.copyURLToFile(new URL(url), file);
	}

	private String getFileMD5(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Lowercase hex, the same form that md5 is compared against.
			return DigestUtils.md5Hex(fis);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private List<String> readUpgradeFile(File file) {
		if (file == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String line = null;
			try {
				while ((line = in.readLine()) != null) {
					// Skips empty lines and '#' comments. A missing file gives an empty list, and
					// a read error returns the lines read so far.
					if (line.length() > 0 && !line.startsWith("#")) {
						list.add(line);
					}
				}
				in.close();
				fr.close();
				return list;
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return list;
	}
}
