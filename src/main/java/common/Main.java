/*
 * Runs the MIDlet lifecycle: the constructor publishes this object as the static instance and
 * builds the AppState core, while pause and destroy only set static AppState flags.
 */
package common;

import javax.microedition.midlet.MIDlet;

import unnamed.AppState;

public class Main extends MIDlet {

	private AppState core;
	
	public static Main instance;

	public Main() {
		// Set before AppState is built, so code reached from its constructor can already read
		// instance.
		instance = this;	
		core = new AppState(this);
	}

    public void startApp() {
		//Aplicação iniciada ou voltando ao primeiro plano
    	System.out.println("startapp");
    }
    
    public void pauseApp() {
    	//Jogo pausado
    	if(core != null) {
    		AppState.pauseNeeded = true;
    	}
    	System.out.println("pause app");
    }
    
    public void destroyApp(boolean unconditional) {
    	AppState.running = false;
    }
}
