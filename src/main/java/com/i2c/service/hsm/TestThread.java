/*
 * Test thread that builds its own HSMService from the hsm.ini property, or a fixed default path,
 * and prints one encryption result.
 */
package com.i2c.service.hsm;

public class TestThread extends Thread {

    public TestThread() {
        
    }
    
    public void run() {
    	try {
    		HSMService srvc = new HSMService(System.getProperty("hsm.ini", "E:/SVN/BE/HSMNew/devuser/wrapper.ini"));
    		String enc = srvc.doEncrypt("temp_mcp");
    		System.out.println("ENC is: " + enc);
    	}catch (Exception  ex) {
    		ex.printStackTrace();
    	}
    }
}
