/*
 * Shows a Swing wizard that installs or removes a desktop application on Windows. main reads a
 * value under the HKLM Run key. If the value exists, main sets the static desinstalar flag and
 * asks running copies to exit, and the constructor then shows the UnInstall panel instead of
 * Step1. On the install path, Step1's button shows Step2, where the directory is chosen, and
 * Step2's button runs instalar, which copies two bundled jars, stores a launch command through
 * WinRegistry and starts the main jar. On the uninstall path, jButton5 calls desinstalar, which
 * parses the directory back out of that value, deletes it and removes the value, and both paths
 * end on Step3, whose label shows the outcome.
 */
package fenteLor;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class Setup extends javax.swing.JFrame {

    /**
     * Wizard states, stored in estado and pushed straight into jProgreso. They run from 0 to 3 in
     * the order the install path visits them.
     */
    private static int INICIO = 0;
    private static int DIR_INSTALL = 1;    
    private static int INSTALANDO = 2;
    private static int COMPLETADO = 3; 
    // Windows registry root key handle for HKEY_LOCAL_MACHINE
    private static final int HKEY_LOCAL_MACHINE = 0x80000002;
    /**
     * Current wizard state. The button handlers write it, and it is read only when its value is
     * copied into jProgreso.
     */
    int estado = INICIO;
    /**
     * Static so that main can set it before any frame exists. The constructor reads it once to
     * choose the first visible panel.
     */
    private static boolean desinstalar = false;

    /**
     * Creates new form Setup
     */
    public Setup() throws Exception {
        // Must run first, because it creates every panel and field the following lines touch, and
        // those are null until then.
        initComponents();
        Image icon = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("resources/ico_zennelio.gif"));
        setIconImage(icon); 
        // On 32-bit Windows ProgramFiles(X86) is unset and ProgramFiles is used. Off Windows both
        // are unset, getenv returns null and the default text starts with "null".
        jDirectorio.setText(new File(Objects.toString(System.getenv("ProgramFiles(X86)"), System.getenv("ProgramFiles")) + "/Zennelio/ioNA/").getAbsolutePath());                
        // All four panels share the bounds (20,180,544,94), so the constructor and handlers keep
        // one of them visible at a time.
        Step1.setVisible(true);
        Step2.setVisible(false);
        Step3.setVisible(false);
        UnInstall.setVisible(false);
        if (desinstalar)
        {
            Step1.setVisible(false);
            UnInstall.setVisible(true);
        }
    }
    
    /**
     * Streams a classpath resource into dest in 4096-byte chunks until read returns -1 at end of
     * stream. An existing file at dest is overwritten, because FileOutputStream truncates it when
     * opened.
     */
    private void copy(String resource, String dest) throws Exception {
        InputStream in = getClass().getResourceAsStream(resource);
        FileOutputStream out = new FileOutputStream(dest);
        byte[] buf = new byte[4096];
        int bytesRead = 0;
        while (-1 != (bytesRead = in.read(buf))) {
            out.write(buf, 0, bytesRead);
        }
        in.close();
        out.close();
    }
    
    /**
     * Picks a 32-bit javaw launcher. It keeps subdirectories of the Java folder whose lowercase
     * names start with "jre" and that contain bin\javaw.exe, then returns the absolute path for
     * the last name in sorted order. On Windows the path has no drive letter, so it resolves
     * against the current drive's root.
     */
    private String getJVM32() throws Exception {
        File f = new File("/Program Files (x86)/Java");
        // This exception reaches instalar's catch, so the install is reported as failed after the
        // jars have already been copied.
        if (!f.exists()) {
            throw new Exception("No hay máquinas JAVA de 32 bits");
        }
        String[] directories = f.list(new FilenameFilter() {
        @Override
            public boolean accept(File current, String name) {
                boolean result =  new File(current, name).isDirectory() && name.toLowerCase().startsWith("jre");
                if (result) {
                    File javaw = new File(current, name+"\\bin\\javaw.exe");
                    return javaw.exists();
                }
                return false;
            }
        });
        // The sort compares plain strings, not versions. With jre1.8.0_201 and jre7, '1' sorts
        // before '7', so jre7 is the last entry and is chosen.
        Arrays.sort(directories);
        return f.getAbsolutePath()+"\\"+directories[directories.length-1]+"\\bin\\javaw.exe";
    }
    
    /**
     * Returns true only if the copies, the JVM lookup, the registry write and the launch in the
     * second try block all complete. Step2's handler turns the result into the text of resultado.
     */
    private boolean instalar() {
        File directorio = new File(jDirectorio.getText());
        try {
            directorio.mkdirs();
            // Passing false as the second argument grants each permission to all users rather than
            // only the owner. Errors in this block are just logged, and a directory that could not
            // be created shows up later, when copy cannot open its output file.
            directorio.setExecutable(true, false);
            directorio.setReadable(true, false);
            directorio.setWritable(true, false);
        } catch (Exception ex) {
            Log.log(Level.SEVERE, "Error creando directorio y permisos ", ex);
        }        
        try {
            copy("/resources/ioNA.jar", directorio+"/ioNA.jar");
            copy("/resources/ionaUpdate.jar", directorio+"/ionaUpdate.jar");

            // The javaw path is wrapped in quotes because it contains spaces. The jar path in
            // value is quoted as well, and desinstalar later relies on that layout, with "-jar "
            // followed by the quoted jar path.
            String java = "\""+getJVM32()+"\"";
            String value = java+ " -jar " + "\"" + new File(directorio+"/ionaUpdate.jar").getAbsolutePath() + "\"";
            
            // The value name "Zennelio IONA" under the HKLM Run key is the marker main and
            // desinstalar use to detect an existing install. Writing under HKLM needs
            // administrator rights.
            WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "Zennelio IONA", value);
            // Starts the installed application at once without waiting for it. The returned
            // Process is not kept.
            Runtime.getRuntime().exec(new String[]{java,"-jar", directorio+"/ioNA.jar"});
            return true;
        } catch (Exception ex) {
            Log.log(Level.SEVERE, "Error instalando ", ex);            
            return false;
        }
    }
    
    /**
     * Copies sourceFile into destFile with one channel transfer of source.size() bytes starting at
     * position 0. It returns quietly when the source does not exist, and an existing destination
     * is truncated when FileOutputStream opens it.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!sourceFile.exists()) {
            return;
        }
        if(!destFile.exists()) {
            destFile.createNewFile();
        }
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        if (destination != null && source != null) {
            destination.transferFrom(source, 0, source.size());
        }
        if (source != null) {
            source.close();
        }
        if (destination != null) {
            destination.close();
        }

    }
    
    /**
     * Deletes depth first, because File.delete fails on a non-empty directory, so each
     * subdirectory is emptied by the recursive call before it is deleted itself. Each deleteOnExit
     * registers the path for another attempt when the JVM exits, which covers files still held
     * open now.
     */
    public void deleteRecursive(File path) {
            // listFiles returns null for a path that does not exist or is not a directory. The
            // loop then throws NullPointerException, which desinstalar's inner catch reports as
            // files that could not be removed.
            File[] c = path.listFiles();
            for (File file : c) {
            	if (file.isDirectory()) {
            		deleteRecursive(file);
            		file.delete();
                    file.deleteOnExit();
            	}
            	else {
            		file.delete();
                    file.deleteOnExit();
            	}	
            }
            path.delete();
            path.deleteOnExit();
    }
    
    /**
     * Returns false after writing its own message into resultado, either when no Run value is
     * found or when deleting the files throws. Any other exception, such as a failed parse or
     * registry call, is only logged and also returns false.
     */
    private boolean desinstalar() {
        boolean result = true;
        String value = null;
        try {
            value = WinRegistry.readString(HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "Zennelio IONA");
            if (value != null)
            {
                // Worked example with value "\"X\\bin\\javaw.exe\" -jar
                // \"D:\\Apps\\ionaUpdate.jar\"". indexOf("-jar")+5 skips "-jar " to land on the
                // opening quote, and replaceAll strips the quotes to leave D:\Apps\ionaUpdate.jar.
                // Cutting at "ionaUpdate" then leaves D:\Apps\ as the directory to delete.
                String aux = value.substring(value.indexOf("-jar")+5).replaceAll("\"", "");
                aux = aux.substring(0, aux.indexOf("ionaUpdate"));
                try {
                    File dir = new File(aux);                    
                    deleteRecursive(dir);
                    dir.delete();
                    dir.deleteOnExit();
                } catch (Exception ex) {
                    resultado.setText("<html>No se pudieron eliminar algunos ficheros<br><br>Instalación terminada</html>");
                    result = false;
                }
                // Runs even after a failed deletion, so a partial removal still clears the marker
                // and the next launch starts in install mode.
                WinRegistry.deleteValue(HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "Zennelio IONA");
            } else {
                resultado.setText("No se ha localizado una instalación de Zennelio ioNA");
                result = false;
            }
            return result;
        } catch (Exception ex) {
            // value is logged first so that a parse failure can be traced to the registry text.
            // For example, a value without "ionaUpdate" makes substring(0, -1) throw.
            Log.log(Level.SEVERE, "Value reg "+value);
            Log.log(Level.SEVERE, "Error desinstalando ", ex);            
            return false;
        }        
    }   
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jProgreso = new javax.swing.JProgressBar();
        jLabel2 = new javax.swing.JLabel();
        Step1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        Step2 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jDirectorio = new javax.swing.JTextField();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        Step3 = new javax.swing.JPanel();
        resultado = new javax.swing.JLabel();
        jButton4 = new javax.swing.JButton();
        UnInstall = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jButton5 = new javax.swing.JButton();

        // Closing the window ends the JVM, while jButton4 only disposes the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("ZENNELIO ioNA Setup");
        setAlwaysOnTop(true);
        // This clears the icon list. The constructor sets the real icon after initComponents
        // returns, so that order has to stay.
        setIconImages(null);
        // With no layout manager, every component is placed by its own setBounds call, and the
        // four step panels are stacked in one rectangle below the banner.
        getContentPane().setLayout(null);

        // The maximum is COMPLETADO, so the estado values map directly onto the progress bar.
        jProgreso.setMaximum(COMPLETADO);
        jProgreso.setName("jProgreso"); // NOI18N
        getContentPane().add(jProgreso);
        jProgreso.setBounds(10, 160, 560, 14);

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/banner_1.png"))); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        getContentPane().add(jLabel2);
        jLabel2.setBounds(10, 10, 560, 140);

        Step1.setMaximumSize(new java.awt.Dimension(561, 100));
        Step1.setMinimumSize(new java.awt.Dimension(561, 110));
        Step1.setName("Step1"); // NOI18N
        Step1.setPreferredSize(new java.awt.Dimension(550, 94));
        Step1.setLayout(null);

        jLabel1.setText("<html>Bienvenido a la instalación de ZENNELIO ioNA v3.4<br><br>Pulse siguiente para iniciar la instalación</html>");
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel1.setName("jLabel1"); // NOI18N
        Step1.add(jLabel1);
        jLabel1.setBounds(10, 20, 522, 42);

        jButton1.setText("Siguiente");
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        Step1.add(jButton1);
        jButton1.setBounds(460, 60, 80, 23);

        getContentPane().add(Step1);
        Step1.setBounds(20, 180, 544, 94);

        Step2.setMaximumSize(new java.awt.Dimension(561, 100));
        Step2.setMinimumSize(new java.awt.Dimension(561, 110));
        Step2.setName("Step2"); // NOI18N
        Step2.setPreferredSize(new java.awt.Dimension(550, 94));
        Step2.setLayout(null);

        jLabel3.setText("Seleccione el directorio de instalación");
        jLabel3.setName("jLabel3"); // NOI18N
        Step2.add(jLabel3);
        jLabel3.setBounds(10, 10, 177, 14);

        jDirectorio.setName("jDirectorio"); // NOI18N
        Step2.add(jDirectorio);
        jDirectorio.setBounds(10, 30, 500, 20);

        jButton2.setText("Siguiente");
        jButton2.setName("jButton2"); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        Step2.add(jButton2);
        jButton2.setBounds(460, 60, 80, 23);

        jButton3.setText("...");
        jButton3.setName("jButton3"); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        Step2.add(jButton3);
        jButton3.setBounds(514, 28, 24, 23);

        getContentPane().add(Step2);
        Step2.setBounds(20, 180, 544, 94);

        Step3.setMaximumSize(new java.awt.Dimension(561, 100));
        Step3.setMinimumSize(new java.awt.Dimension(561, 110));
        Step3.setName("Step3"); // NOI18N
        Step3.setPreferredSize(new java.awt.Dimension(550, 94));
        Step3.setLayout(null);

        resultado.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        resultado.setText("Copiando ficheros");
        resultado.setName("resultado"); // NOI18N
        Step3.add(resultado);
        resultado.setBounds(40, 24, 467, 14);

        jButton4.setText("Cerrar");
        jButton4.setName("jButton4"); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        Step3.add(jButton4);
        jButton4.setBounds(460, 60, 80, 23);

        getContentPane().add(Step3);
        Step3.setBounds(20, 180, 544, 94);

        UnInstall.setMaximumSize(new java.awt.Dimension(561, 100));
        UnInstall.setName("UnInstall"); // NOI18N
        UnInstall.setPreferredSize(new java.awt.Dimension(550, 94));
        UnInstall.setLayout(null);

        jLabel4.setText("<html>Se ha detectado una instalación de ZENNELIO ioNA, pulse Siguiente para desinstalar la aplicación</html>");
        jLabel4.setName("jLabel4"); // NOI18N
        UnInstall.add(jLabel4);
        jLabel4.setBounds(10, 11, 502, 14);

        jButton5.setText("Siguiente");
        jButton5.setName("jButton5"); // NOI18N
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        UnInstall.add(jButton5);
        jButton5.setBounds(460, 60, 80, 23);

        getContentPane().add(UnInstall);
        UnInstall.setBounds(20, 180, 544, 94);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 603x313 window. For example, on a 1920x1080 screen it lands at
        // x=(1920-603)/2=658 and y=(1080-313)/2=383.
        setBounds((screenSize.width-603)/2, (screenSize.height-313)/2, 603, 313);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Moves from the welcome panel to the directory panel, and the bar shows 1 of 3.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        Step2.setVisible(true);
        Step1.setVisible(false);
        Step3.setVisible(false);
        estado = DIR_INSTALL;
        jProgreso.setValue(estado);
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * instalar runs on the event dispatch thread inside this handler, so the window repaints only
     * after it returns. At that point it shows the final COMPLETADO value and the result text.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        Step3.setVisible(true);
        Step1.setVisible(false);
        Step2.setVisible(false);
        estado = INSTALANDO;
        jProgreso.setValue(estado);
        resultado.setText(instalar() ? "Instalación finalizada" : "Error en la instalación");
        estado = COMPLETADO;
        jProgreso.setValue(estado);
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * The dialog opens at the current field text. On approval, the two fixed subfolders are
     * appended to the chosen folder and the path is made absolute; cancelling leaves the field as
     * it was.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        JFileChooser dir = new JFileChooser(jDirectorio.getText());
        dir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (dir.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && dir.getSelectedFile() != null) {
            jDirectorio.setText(new File(dir.getSelectedFile().getAbsolutePath()+"/Zennelio/ioNa/").getAbsolutePath());
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // Releases the frame instead of calling System.exit. The JVM ends through AWT's normal
        // shutdown once no windows remain.
        dispose();
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        // On failure desinstalar has already put its own message into resultado, so the generic
        // text is written only on success.
        if (desinstalar())
        {
            resultado.setText("Instalación finalizada");
        }
        Step1.setVisible(false);
        Step2.setVisible(false);
        UnInstall.setVisible(false);
        Step3.setVisible(true);
        // estado moves to COMPLETADO, but this path does not update jProgreso.
        estado = COMPLETADO;
    }//GEN-LAST:event_jButton5ActionPerformed
    
    private static void setDefaultSSLSocketFactory() {
        // Install a TLS context that validates certificate chains with the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            // main calls this before any network use, so the HTTPS attempt in closeInstances uses
            // this factory. A failure here only prints a stack trace and leaves the JVM default in
            // place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks a running copy of the application to quit by sending GET /control?EXIT=1 to port 8000.
     * It first tries plain HTTP on the loopback address, and only if that throws, for instance
     * when nothing is listening or the reply has an error status, does it try HTTPS to a second
     * host. Reading one line waits for the reply, so the request finishes before setup continues.
     */
    public static void closeInstances() {
        // Si ya hay uno instalado, cerramoss las instancias abiertas
        try {
            URL url = new URL("http://127.0.0.1:8000/control?EXIT=1");

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream()));
            in.readLine();
            in.close();
        } catch (Exception ex) {
            try {
                URL url = new URL("https://iona.example:8000/control?EXIT=1");
                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();

                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream()));
                in.readLine();
                in.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        String value = null;
        try {
            setDefaultSSLSocketFactory();
            // A non-null value means a previous install exists. The flag must be set here, before
            // invokeLater builds the frame. Registry errors are only logged and leave the wizard
            // in install mode.
            value = WinRegistry.readString(HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "Zennelio IONA");
            if (value != null)
            {
                desinstalar = true;
                closeInstances();                
            }
        } catch (Exception ex) {
            Log.log(Level.SEVERE, "Error accediendo al registro ", ex);
        }        
        
        try {
            // Applies the Windows look and feel. Where that class is missing, the exception is
            // ignored and the default look stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception Ex) {            
        }
        
        
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                   new Setup().setVisible(true);
                } catch (Exception ex) {
                   ex.printStackTrace();
                }
            }
        });

    }


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel Step1;
    private javax.swing.JPanel Step2;
    private javax.swing.JPanel Step3;
    private javax.swing.JPanel UnInstall;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    /**
     * Holds the install directory: the constructor and jButton3 set it, and instalar reads it.
     */
    private javax.swing.JTextField jDirectorio;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JProgressBar jProgreso;
    /**
     * Step3's outcome label. desinstalar writes its failure messages here, and the two button
     * handlers write the other results.
     */
    private javax.swing.JLabel resultado;
    // End of variables declaration//GEN-END:variables

}
