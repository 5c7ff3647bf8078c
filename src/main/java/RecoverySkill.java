/**
 * Consumable restoring life (hitboxWidth) and mp (hitboxHeight), with frame as the number of uses
 * left.
 */
public final class RecoverySkill extends StatefulActor {

	public long cooldown2;
	public long lastUsed = 0;
	
	public RecoverySkill(byte type) {
		super();
		ActorData data = loadState(type);
		cooldown2 = data.lifetimeMs;
		// Backdated by one cooldown so the first use is allowed immediately.
		lastUsed = -data.lifetimeMs;
	}
	
	public RecoverySkill(byte type, byte soluceon) {
		this(type);
		setFrame(soluceon);
	}
	
	public final void onReset() {
		if(GameCanvas.frameClock - lastUsed < cooldown2) {
			//cooldown...
			return;
		}
		// Refuses when a resource it restores is already full, even if the other one is not.
		if(((MovingObject)(InGame.currentGame.player)).life == ((MovingObject)InGame.currentGame.player).maxLife && hitboxWidth > 0) {
			InGame.currentGame.setPendingMessage("不需要恢复");
			return;
		}
		if(InGame.currentGame.player.mp == InGame.currentGame.player.maxMp && hitboxHeight > 0) {
			InGame.currentGame.setPendingMessage("不需要恢复");
			return;
		}
		InGame.currentGame.player.addLife(hitboxWidth);
		InGame.currentGame.player.addMp(hitboxHeight);
		lastUsed = GameCanvas.frameClock;
		frame--;
		// On the last use, clears the InGame fields that still hold this stateId.
		if(frame == 0) {
			if(InGame.leftQuickItem == stateId) {
				InGame.leftQuickItem = -1;
			}
			if(InGame.rightQuickItem == stateId) {
				InGame.rightQuickItem = -1;
			}
		}
	}

}
