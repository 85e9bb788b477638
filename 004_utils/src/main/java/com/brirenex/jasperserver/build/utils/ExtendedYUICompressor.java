package com.brirenex.jasperserver.build.utils;

import com.yahoo.platform.yui.compressor.YUICompressor;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedYUICompressor {
    private List<String> compressibleFiles = new ArrayList<String>();
    private Set<String> nonCompressibleFiles = new HashSet<String>();
    private static final String CSS = ".css";
    private static final String JS = ".js";


    public ExtendedYUICompressor() {
        nonCompressibleFiles.add("topic2jrxml.js");
        nonCompressibleFiles.add("state2jrxml.js");
    }

    public List<String> getCompressibleFiles() {
        return compressibleFiles;
    }

    public void setCompressibleFiles(List<String> compressibleFiles) {
        this.compressibleFiles = compressibleFiles;
    }

    public Set<String> getNonCompressibleFiles() {
        return nonCompressibleFiles;
    }

    public void setNonCompressibleFiles(Set<String> nonCompressibleFiles) {
        this.nonCompressibleFiles = nonCompressibleFiles;
    }

    private void collectCompressibleFiles(File dir){

        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collectCompressibleFiles(f); //recursive
            } else {

                if(f.getName().endsWith(JS)){
                    compressibleFiles.add(f.getAbsolutePath());
                }
            }
        }
    }

    private void addFilesToIgnoreList(String filenames){

        String [] files = filenames.split(",");
        nonCompressibleFiles.addAll(Arrays.asList(files));
    }

    private void compressFiles(){

        String outputArg = "-o";

        for (String file : compressibleFiles) {
            String simpleName = getSimpleFileName(file);
            if(!nonCompressibleFiles.contains(simpleName)){
               System.out.println("Compressing: "+simpleName);
               // compress the file in place
               String [] args = {file, outputArg, file};
               YUICompressor.main(args);
            }else{
              System.out.println("Ignoring: "+simpleName);
            }

        }
    }

    public static void main(String[] args) {
        int exit_code = 0;
        ExtendedYUICompressor compressor = new ExtendedYUICompressor();
        CmdLineParser comParser = new CmdLineParser();

        CmdLineParser.Option dir = comParser.addStringOption('d',"directory");
        CmdLineParser.Option ignore = comParser.addStringOption('i',"ignore");
        try {
            comParser.parse(args);
            String war = (String)comParser.getOptionValue(dir);
            if(war==null){
                exit_code = 2;
                exit(exit_code);
            }


            String ignoreList = (String)comParser.getOptionValue(ignore);
            if(ignoreList!=null && ignoreList.length()>0){
               compressor.addFilesToIgnoreList(ignoreList);
            }

            File warfile  = new File(war);

            if(!warfile.exists() || !warfile.isDirectory()){
            	 System.err.println("[Error]: The file '"+war+"' is not a valid directory\n");
            	 exit_code = 2;
            }else{
               compressor.collectCompressibleFiles(warfile);

               System.out.println("Compressing the following files:");
               System.out.println("--------------------------------");
               compressor.compressFiles();
            }


        } catch (CmdLineParser.OptionException e){
           exit_code  =1;
           return;
        }finally{
            exit(exit_code);
        }
    }

    private static void usage(){

        System.out.println("Usage: java -jar ExtendedYUICompressor-x.jar -d [warfile path] -i ignorefile1,ignorefile2");
        System.out.println("example: java -jar ExtendedYUICompressor-1.jar -d /target/jasperserver-pro -i theme.css,custom.js");
    }

    private static void exit(int code){

        switch(code){
            case 0:
               System.out.println("Compression complete");
               break;
            case 1:
              System.err.println("[Error]: Command line parameters are wrong!!");
              usage();
              break;
            case 2:
              System.err.println("[Error]: Invalid war file provided");
              usage();
                break;
            default:
             System.err.println("[Error]: Unknown error!!!");
             usage();
        }

        System.exit(code);
    }

    private static String getSimpleFileName(String absolutePath){
        // last path segment after the final separator
        String regex = "[^/\\\\]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(absolutePath);

        String simplename = "";
        if(matcher.find()){
            return absolutePath.substring(matcher.start(),matcher.end());
        }
        return simplename;
    }

    private static void printFileNames(List<String> filenames){

        for (String x : filenames) {
            System.out.println(getSimpleFileName(x));
        }
    }
}
