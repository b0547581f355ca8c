/*
 * Runnable that, through the shared RacerMain instance, stops all players and then prepares player
 * 1.
 */
package racer;

class RacerTask implements Runnable
{
	public void run()
	{
  	RacerMain.instance.stopAllPlayers();
    RacerMain.instance.preparePlayer(1);
	}
}
