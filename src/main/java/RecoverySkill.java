/**
 * Consumable restoring life and mp, with quantity as the number of uses
 * left.
 */
public final class RecoverySkill extends StatefulActor {

	public long cooldownMs;
	public long lastUsed = 0;
	
	public RecoverySkill(byte type) {
		super();
		ActorData data = loadItem(type);
		cooldownMs = data.lifetimeMs;
		// Backdated by one cooldown so the first use is allowed immediately.
		lastUsed = -data.lifetimeMs;
	}
	
	public RecoverySkill(byte type, byte count) {
		this(type);
		setQuantity(count);
	}
	
	public final void use() {
		if(GameCanvas.frameClock - lastUsed < cooldownMs) {
			//cooldown...
			return;
		}
		// Refuses when a resource it restores is already full, even if the other one is not.
		if(InGame.currentGame.player.life == InGame.currentGame.player.maxLife && life > 0) {
			InGame.currentGame.setPendingMessage("不需要恢复");
			return;
		}
		if(InGame.currentGame.player.mp == InGame.currentGame.player.maxMp && mp > 0) {
			InGame.currentGame.setPendingMessage("不需要恢复");
			return;
		}
		InGame.currentGame.player.addLife(life);
		InGame.currentGame.player.addMp(mp);
		lastUsed = GameCanvas.frameClock;
		quantity--;
		// On the last use, clears the InGame fields that still hold this itemId.
		if(quantity == 0) {
			if(InGame.leftQuickItem == itemId) {
				InGame.leftQuickItem = -1;
			}
			if(InGame.rightQuickItem == itemId) {
				InGame.rightQuickItem = -1;
			}
		}
	}

}
