package nz.co.zalnoren.hmsonline.server;

import java.io.File;
import java.io.OutputStream;
import java.util.TimerTask;

import nz.co.zalnoren.hmsonline.startup.BootStrap;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin;

/**
 * checks if there's an update to be applied, if yes start the update program
 */
class UpdaterTask extends TimerTask {
  final ServerController controller;
  
  public  UpdaterTask(ServerController controller){
      super();
      this.controller=controller;
  }
  /**
   * Errors from starting the updater are logged so the timer thread keeps running for later
   * checks.
   */
  public void run() {
      if (hasPendingUpdate()) {
          try {
              startUpdater();
          } catch (Exception e) {
              ServerController.log.error("Exception occurred in BootStrap.updater.run",e);
          }
      }
  }
  /**
   * Any sub-directory in the download directory counts as a pending update, whatever it holds.
   */
  private boolean hasPendingUpdate(){
      //assume any sub-directory will be downloaded updates
      File directory = FileUtils.getFixedPath(Environment.getUpdateDownloadDirectory());
      // listFiles() returns null when the path is missing or not a directory: no update then.
      File files[] = directory.listFiles();
      if (files == null)
          return false;
      for( int i=0; i<files.length;i++){
          if( files[i].isDirectory() )
              return true;
      }
      return false;
  }
  
  private void startUpdater()throws Exception{
      ServerController.log.debug("starting updater process. ");
      // Opened in append mode so earlier updater runs stay in the log; stdout and stderr share
      // this one stream.
      OutputStream out=BootStrap.openLogFile(Environment.getLogDir()+File.separator+"updater.stdout.txt", true);
      ApplicationAdmin.startUpdater(out, out, null);
      ServerController.log.debug("finished updater process launching. ");
  
  }
}
