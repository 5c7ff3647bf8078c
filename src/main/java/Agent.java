import java.util.Vector;

/**
 * An actor: the player (objectType 1, role 0), partners and other players (objectType 1), monsters
 * (5) and bosses (12). Its actions come from the tables loadBehaviours reads: each tick the flags
 * below are set in activeFlags and findAction picks the action row for spawnType. Flag ids 0..10
 * describe the situation and are recomputed every tick; 11..21 are behaviour states, one at a time,
 * entered through changeState:
 * 0 always, 1 moving, 2 in the air, 3 rising, 4 target in reach, 5 target in sight, 6 riding, 7 life
 * below half, 8 ammo left, 9 powered or shielded, 10 target above; 11 dead, 12 hurt, 13 knocked down,
 * 14 getting up, 15 attack, 16 heavy attack (with 15), 17 first skill (with 15), 18 second skill,
 * 19 patrol, 20 throw (fires weaponId), 21 unused.
 * An action row's targets are {action, grade, loop (1), state entered when the action ends (-1 none)}.
 * Positions are fixed point (<< 10) and y grows upward, as in MovingObject.
 */
public class Agent extends MovingObject {

    /**
     * Item bags shared by the menus, the shop and save/load: potions (RecoverySkill, quantity = uses
     * left) and unworn equipment (UnitStats). equippedItems is indexed by the item's slot; slot 6
     * holds the treasure.
     */
    public static Vector potionBag = new Vector();
    public static Vector equipment = new Vector();
    public static final int slotCount = 7;
    public static UnitStats[] equippedItems = new UnitStats[slotCount];
    /**
     * The two skills: mainSkill is cast with '*', secondarySkill with '#'.
     */
    public static Skill mainSkill, secondarySkill;
    /**
     * Life and mp carried into the next level; -1 starts the player full.
     */
    public static int presetLife = -1, presetMana = -1;
    public static int maxCombo;
    public static boolean summonDisabled;
    /**
     * The agent casting a skill; InGame draws it on top of the lists.
     */
    public static Agent specialAgent;
    /**
     * The item under the menu cursor; the menus set it.
     */
    public static StatefulActor currentItem;

    /**
     * Row of the enemy tables (enemyData, enemyStats, enemyFlags): the actor type minus 5 for types
     * 5 and up, the type itself below 5.
     */
    public byte kind;
    /**
     * 0 the player, 1 scripted (no spawner), 2 spawned enemy, 3 partner, 4 spawned ally.
     */
    public byte role;
    /**
     * 0 plain, 1 powered (bullets hit four times as hard), 2 shielded (hits pass by). Orbit sprites
     * show while it is not 0; it falls back to 0 after STATE_TIME ms.
     */
    public byte state;
    /**
     * Kind 31 cycles 2 (closed), 3 (opening), 5 (open) and 4 (closing); it takes half damage outside 3
     * and 5.
     */
    public byte phase;
    /**
     * Grade of the current action (its row's second target). Below 3 hits hurt, below 4 the player's
     * trail effects are drawn.
     */
    public byte curActGrade;
    public boolean riding;
    public MovingObject mount;
    /**
     * Partner link, both ways: the player and the partner following it.
     */
    public Agent partner;
    public boolean released;
    public boolean hasFlag;
    /**
     * Drop the agent is heading for; collecting it clears the link.
     */
    public MovingObject pickupTarget;
    public int orbitAngle, orbitFrame, orbitRadius;
    /**
     * 0 alive, 1 set by killAgent (thrown back), 2 death handled.
     */
    public byte deadState;
    public int deathVelX = 4096, deathVelY = 12288;
    public boolean isDying;
    /**
     * Start of the current behaviour state; killAgent zeroes it to restart the death timer.
     */
    public long actionTimer;
    public int kills, deaths, damageDealt, damageTaken;
    public int lives = 1;
    public long lastDamageTime;
    public int ammo;
    public byte slotIndex;
    public ActionNode spawner, group;
    public byte pendingGroup = -1;
    /**
     * Scripted walk: the agent walks with action walkToAction to (walkToX, walkToY), ignoring
     * keys and behaviour, then stands.
     */
    public boolean walkingTo;
    public int walkToX, walkToY;
    public byte walkToAction;
    /**
     * From the enemy table: agentType 0 fights hand to hand, any other value throws bullet type
     * weaponId.
     */
    public byte agentType, weaponId;
    /**
     * While frozen the agent does nothing and its clock stops; frozenClock is the clock when it froze.
     */
    public boolean frozen;
    public long frozenClock;
    public boolean idle;
    public boolean pendingDraw;

    private static final int STATE_TIME = 6000;
    private static final int JUMP_SPEED = 14336;
    private static final int ATTACK_DELAY = 1000;
    private static final int RELOAD_TIME = 3000;

    private byte actState;
    private int stateLength;
    private byte nextState = -1;
    private long stateTime;
    private long phaseTime;
    private long reloadTime;
    private int lastKeys;
    private boolean comboQueued;
    private boolean scripted;
    private int speed;
    private int ruleSpeed;
    private int maxAmmo;

    /**
     * The player at the level's spawn point; x and y are in pixels.
     */
    public Agent(byte type, int x, int y, ActionNode list, byte slot) {
        slotIndex = slot;
        init(type, (byte) 1, x, y, list);
        role = 0;
        speed = moveSpeed;
        refreshStats();
        life = presetLife >= 0 ? presetLife : maxLife;
        mp = presetMana >= 0 ? presetMana : maxMp;
    }

    /**
     * An actor of type 5 and up: spawned enemies and allies (with their spawner and enemy type info),
     * or scripted ones (both null). Stats come from the enemy table row kind, variant index; a boss
     * row (enemyFlags bit 0) starts the boss fight. x and y are fixed point.
     */
    public Agent(ActionNode spawner, ActionNode info, byte type, byte index, int x, int y, ActionNode list) {
        this.spawner = spawner;
        kind = (byte) (type >= 5 ? type - 5 : type);
        boolean boss = false;
        if (enemyData != null && kind < enemyData.length && index >= 0 && index < 5) {
            short[] extents = enemyStats[kind][index];
            byte[] data = enemyData[kind][index];
            maxLife = life = extents[0];
            attackPowerLow = extents[1];
            attackPowerHigh = extents[2];
            defense = extents[3];
            attackRange = extents[5];
            rankExp = extents[6];
            weaponId = data[0];
            agentType = data[1];
            maxAmmo = ammo = data[3];
            speed = data[4];
            boss = (enemyFlags[kind][index] & 1) != 0;
            isFlying = (enemyFlags[kind][index] & 2) != 0;
            if (boss) {
                isBoss = true;
                gameWorld.bossNameId = data[2];
            }
        }
        if (spawner == null) {
            role = 1;
        } else if (list == gameWorld.enemyTeamList) {
            role = 2;
        } else {
            role = 4;
        }
        init(type, boss ? (byte) 12 : (byte) 5, x >> 10, y >> 10, list);
        if (isFlying) {
            isGrounded = false;
        }
        if (boss) {
            // The boss bar shows from here until the boss dies.
            gameWorld.bossFight = true;
            gameWorld.bossMaxHp = maxLife;
            gameWorld.bossHp = life;
        }
    }

    /**
     * An actor of type 0..4 with the player's stats, x and y in pixels. An ally becomes the player's
     * partner when the player has none.
     */
    public Agent(int x, int y, byte type, boolean ally) {
        kind = type;
        role = ally ? (byte) 3 : (byte) 2;
        teamSide = ally ? (byte) 0 : (byte) 1;
        init(type, (byte) 1, x, y, ally ? gameWorld.allyTeamList : gameWorld.enemyTeamList);
        speed = moveSpeed;
        Agent player = gameWorld.player;
        if (player != null) {
            maxLife = player.maxLife;
            maxMp = player.maxMp;
            attackPowerLow = player.attackPowerLow;
            attackPowerHigh = player.attackPowerHigh;
            defense = player.defense;
            criticalRate = player.criticalRate;
        }
        life = maxLife;
        mp = maxMp;
        if (ally && player != null && player.partner == null) {
            partner = player;
            player.partner = this;
        }
    }

    /**
     * An animation-only agent for the character preview: it plays the animation cached for slotIds
     * and belongs to no list.
     */
    public Agent(byte[] slotIds) {
        Sprite.preloadAssets(slotIds);
        spriteIdTable = slotIds;
        isAnimated = true;
    }

    /**
     * Shared set-up: the animation named aniSortNames[type], or the frame-table groups of the sprite
     * of that name when there is no animation; then placement, the type's action effects and the
     * list the agent lives in.
     */
    private void init(byte type, byte objType, int x, int y, ActionNode list) {
        spawnType = type;
        String name = type < Sprite.aniSortNames.length ? Sprite.aniSortNames[type] : null;
        if (name != null) {
            spriteSet = Sprite.getAnimation(name);
        }
        isAnimated = spriteSet != null;
        setup(objType, x, y, 20, 40, false);
        if (!isAnimated && name != null) {
            // A name listed nowhere leaves the agent without a picture.
            try {
                spriteFrames = Sprite.getSprites(name);
                isSprite = true;
                isTransient = true;
                phase = 2;
                setAnimation(facingDir == 0 ? (byte) 19 : (byte) 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (actionEffects != null && type < actionEffects.length) {
            effectRows = actionEffects[type];
        }
        setSpriteTable(type);
        hitInterval = 500;
        nowTime = teamSide == 0 ? gameWorld.allyClock : gameWorld.enemyClock;
        objectNode = list;
        list.add(this, null);
        changeState(0);
    }

    /**
     * Per-frame update: death, timers, then keys (the player), a scripted walk or behaviour (everyone
     * else), the action for the flags, and the move.
     */
    public void tick() {
        if (frozen || objectNode == null) {
            return;
        }
        long now = teamSide == 0 ? gameWorld.allyClock : gameWorld.enemyClock;
        if (frozenClock != 0L) {
            // Time spent frozen does not count toward the agent's timers.
            long pause = now - frozenClock - 40L;
            if (pause > 0L) {
                actionTimer += pause;
                stateTime += pause;
                phaseTime += pause;
            }
            frozenClock = 0L;
        }
        nowTime = now;
        if (life > maxLife) {
            life = maxLife;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (isStrobing && isAnimated && nowTime - strobeStart > strobeLength) {
            isStrobing = false;
        }
        if (deadState != 0) {
            tickDeath();
            return;
        }
        if (life <= 0 && (objectType == 5 || objectType == 12)) {
            // Monsters enter state 11 in onLifeChanged; a boss only learns it here, and its bar
            // empties.
            isDying = true;
            if (actState != 11) {
                changeState(11);
                if (objectType == 12) {
                    isActive = false;
                    gameWorld.bossHp = 0;
                    gameWorld.bossFight = false;
                }
            }
            velocityX = 0;
            moveAgent();
            return;
        }
        if (isBoss && objectType == 12) {
            gameWorld.bossHp = life;
        }
        // A launched target comes down again after 800 ms unless a knock-down landed it earlier.
        if (isLaunched && nowTime - launchTime > 800L) {
            isGrounded = prevGrounded;
            isLaunched = false;
        }
        if (state != 0) {
            if (nowTime - stateTime > STATE_TIME) {
                state = 0;
            }
            orbitAngle = (orbitAngle + 15) % 360;
            orbitFrame++;
            if (orbitRadius < 30) {
                orbitRadius += 3;
            }
        }
        if (riding && mount != null) {
            // onDelete unlinks a destroyed mount, which ends the ride.
            if (mount.objectNode == null) {
                riding = false;
                mount = null;
            } else {
                mount.posX = posX;
                mount.posY = posY;
                mount.facingDir = facingDir;
            }
        }
        if (kind == 31) {
            tickPhase();
        }
        if (scripted && animFinished && role != 1) {
            scripted = false;
        }
        if (actState == 13) {
            // move() stands a knocked-down agent up once it lands; this only covers a missing
            // animation.
            if (nowTime - actionTimer > 3000L) {
                changeState(14);
            }
        } else if (actState != 0 && actState != 11 && stateOver()) {
            endState();
        }
        if (walkingTo) {
            walkTo();
        } else if (this == gameWorld.player) {
            control();
        } else if (released) {
            leave();
        } else {
            think();
        }
        idle = actState == 0 && onGround && velocityX == 0;
        moveAgent();
        if (deadState == 1) {
            fellDead();
        }
    }

    /**
     * A player killed by a fall out of the map is taken out of the lists by move(), so the death
     * screen opens at once.
     */
    private void fellDead() {
        if (this == gameWorld.player && posY + height < 0 && lives <= 0) {
            deadState = 2;
            showDeathScreen();
        }
    }

    private void showDeathScreen() {
        if (gameWorld.gameStatus != 3) {
            gameWorld.startDeathScreen();
        }
    }

    /**
     * Sets the situation flags, picks the action for them and moves by velocityX and velocityY, which
     * then carries the vertical motion applied (gravity included) into the next tick.
     */
    private void moveAgent() {
        boolean[] flags = activeFlags;
        flags[0] = true;
        flags[1] = velocityX != 0;
        flags[2] = !onGround;
        flags[3] = velY > 0;
        flags[6] = riding;
        flags[7] = life << 1 < maxLife;
        flags[8] = ammo > 0;
        flags[9] = state != 0;
        selectAction(false);
        move(velocityX, velocityY);
        if (isGrounded) {
            velocityY = velY;
        }
    }

    /**
     * Keys of the player: left/right walk (8/16), up jumps (2), fire attacks (32; holding it chains
     * attack and heavy attack), '*' and '#' cast the two skills (0x1000/0x4000), 7 and 9 use the
     * quick items (0x400/0x800). Keys count only while the level is in play.
     */
    private void control() {
        int keys = GameCanvas.keyState;
        if (gameWorld.gameStatus != 1 || gameWorld.dialogActive) {
            keys = 0;
        }
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        velocityX = 0;
        if (actState >= 11 && actState <= 14) {
            return;
        }
        boolean attacking = actState != 0;
        if (!attacking || !onGround) {
            int walk = (riding ? speed << 1 : speed) << 10;
            if ((keys & 8) != 0) {
                facingDir = 0;
                velocityX = -walk;
            } else if ((keys & 16) != 0) {
                facingDir = 1;
                velocityX = walk;
            }
        }
        if ((pressed & 0x400) != 0 && InGame.leftQuickItem >= 0) {
            useItem(InGame.leftQuickItem, 1);
        }
        if ((pressed & 0x800) != 0 && InGame.rightQuickItem >= 0) {
            useItem(InGame.rightQuickItem, 1);
        }
        if (attacking) {
            if ((pressed & 32) != 0 && (actState == 15 || actState == 16)) {
                comboQueued = true;
            }
            return;
        }
        if ((pressed & 2) != 0 && onGround) {
            velocityY = JUMP_SPEED;
        }
        if ((keys & 32) != 0) {
            changeState(15);
        } else if ((pressed & 0x1000) != 0) {
            castSkill(mainSkill, 17, (byte) 2);
        } else if ((pressed & 0x4000) != 0) {
            castSkill(secondarySkill, 18, (byte) 1);
        }
    }

    /**
     * Spends the skill's mp, starts its cooldown and fires its bullet (2, the screen-wide eye; 1, the
     * dog) in front of the caster.
     */
    private void castSkill(Skill skill, int skillState, byte bulletType) {
        if (skill == null || !skill.ready || !skill.canUse()) {
            return;
        }
        addMp(-skill.energyCost);
        skill.lastUsedTime = GameCanvas.frameClock;
        changeState(skillState);
        // The tutorial waits for the player to land on skillAction.
        skillAction = (byte) getAction();
        specialAgent = this;
        int x = (posX + halfWid >> 10) + (facingDir == 0 ? -20 : 20);
        createBullet(this, gameWorld, bulletType, x, (posY + (height >> 1)) >> 10, facingDir);
    }

    /**
     * Behaviour of everyone but the player. Rules for spawnType (behaviorConditions) are tried in
     * order and the first whose conditions hold fires: timers {state (255 none), chance of 255,
     * least time in the current state (100 ms), length of the new state (100 ms, 0 until its action
     * ends), speed toward the target (px per tick)}. Types without rules chase the nearest enemy in
     * sight, attack or throw in reach, and partners follow the player.
     */
    private void think() {
        MovingObject target = findTarget();
        int dx = 0;
        boolean inReach = false;
        boolean inSight = false;
        boolean inThrow = false;
        if (target != null) {
            dx = (target.posX + target.halfWid) - (posX + halfWid);
            int dy = target.posY - posY;
            // Flag 4 is hand-to-hand reach; a thrower with ammo also strikes from 140 px.
            inReach = abs(dx) < ((width >> 11) + 30) << 10 && abs(dy) < 40960;
            inThrow = agentType != 0 && ammo > 0 && abs(dx) < 143360 && abs(dy) < 40960;
            // Anything on screen is seen; a hit keeps the attacker in sight for 3 s.
            inSight = abs(dx) < gameWorld.viewWidth << 10 || nowTime - lastDamageTime < 3000L;
            activeFlags[10] = dy > 32768;
        } else {
            activeFlags[10] = false;
        }
        activeFlags[4] = inReach;
        activeFlags[5] = inSight;
        if (ammo <= 0 && maxAmmo > 0 && nowTime - reloadTime > RELOAD_TIME) {
            ammo = maxAmmo;
        }
        velocityX = 0;
        if (actState >= 11 && actState <= 14 || gameWorld.gameStatus != 1 || gameWorld.dialogActive) {
            return;
        }
        int dir = target != null && inSight ? (dx < 0 ? -1 : 1) : (facingDir == 0 ? -1 : 1);
        if (rulesFor(spawnType)) {
            if (ruleSpeed != 0) {
                if (actState == 19 && velX == 0 && nowTime - actionTimer > 200L) {
                    // A patrol turns round where it is blocked.
                    facingDir = facingDir == 0 ? (byte) 1 : (byte) 0;
                    dir = -dir;
                }
                velocityX = dir * ruleSpeed << 10;
            }
            return;
        }
        if (role == 1) {
            return;
        }
        if (actState != 0) {
            return;
        }
        if (target != null && (inReach || inThrow)) {
            facingDir = dx < 0 ? (byte) 0 : (byte) 1;
            if (nowTime - actionTimer > ATTACK_DELAY) {
                changeState(inReach ? 15 : 20);
            }
        } else if (target != null && inSight) {
            velocityX = dir * speed << 10;
        } else if (role == 3 && partner != null) {
            int gap = (partner.posX + partner.halfWid) - (posX + halfWid);
            if (abs(gap) > 61440) {
                velocityX = (gap < 0 ? -speed : speed) << 10;
            }
        }
    }

    /**
     * Applies the first behaviour rule of the type that holds; false when the type has no rules.
     */
    private boolean rulesFor(int type) {
        if (behaviorConditions == null || type >= behaviorConditions.length || behaviorConditions[type] == null
                || behaviorConditions[type].length == 0) {
            return false;
        }
        byte[][] conditions = behaviorConditions[type];
        short[][] timers = behaviorTimers[type];
        for (int row = 0; row < conditions.length; row++) {
            if (!holds(conditions[row])) {
                continue;
            }
            short[] timer = timers[row];
            if (nowTime - actionTimer < timer[2] * 100L || timer[1] < 255 && randomIndex(255) >= timer[1]) {
                continue;
            }
            if (timer[0] != 255 && timer[0] != actState) {
                changeState(timer[0]);
                stateLength = timer[3] * 100;
            }
            ruleSpeed = timer[4];
            return true;
        }
        return true;
    }

    /**
     * Same test as findAction: a condition id must be on, a negative one -id off.
     */
    private boolean holds(byte[] conditions) {
        if (conditions == null) {
            return true;
        }
        for (int k = 0; k < conditions.length; k++) {
            byte condition = conditions[k];
            if (condition >= 0 ? !activeFlags[condition] : activeFlags[-condition]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nearest living, hittable agent of the other side: enemies look in the ally list, allies in the
     * enemy list.
     */
    private MovingObject findTarget() {
        ActionNode list = teamSide == 0 ? gameWorld.enemyTeamList : gameWorld.allyTeamList;
        MovingObject best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (ActionNode node = list.next; node != null; node = node.next) {
            MovingObject other = (MovingObject) node.payload;
            if (other == this || other.life <= 0 || !other.isActive || other.teamSide == teamSide) {
                continue;
            }
            int d = distance(this, other);
            if (d < bestDistance) {
                best = other;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Scripted walk toward (walkToX, walkToY); only flying agents follow walkToY.
     */
    private void walkTo() {
        int dx = walkToX - posX;
        int step = (speed > 0 ? speed : moveSpeed) << 10;
        if (abs(dx) <= step && (!isFlying || abs(walkToY - posY) <= step)) {
            walkingTo = false;
            scripted = false;
            velocityX = 0;
            if (isFlying) {
                velocityY = 0;
            }
            return;
        }
        velocityX = abs(dx) <= step ? 0 : dx < 0 ? -step : step;
        if (isFlying) {
            velocityY = abs(walkToY - posY) <= step ? 0 : walkToY < posY ? -step : step;
        }
        if (velocityX != 0) {
            facingDir = velocityX < 0 ? (byte) 0 : (byte) 1;
        }
        if (isAnimated && walkToAction >= 0) {
            setAction(walkToAction, facingDir, false, true);
            scripted = true;
        }
    }

    /**
     * A released agent stops fighting, walks away from the player and is removed off screen.
     */
    private void leave() {
        isActive = false;
        Agent player = gameWorld.player;
        boolean left = player != null && player.posX > posX;
        velocityX = (left ? -speed : speed) << 10;
        if (posX + width < gameWorld.viewLeft - 40960 || posX > gameWorld.viewRight + 40960) {
            markForRemoval();
        }
    }

    /**
     * After killAgent: the body flies back and slides to a stop. Two seconds on, a player with no
     * lives left opens the death screen; other agents are removed.
     */
    private void tickDeath() {
        isDying = true;
        if (actionTimer == 0L) {
            actionTimer = nowTime;
            velocityX = velX;
            velocityY = velY;
        }
        if (onGround) {
            velocityX = velocityX * 3 / 4;
        }
        move(velocityX, velocityY);
        if (isGrounded) {
            velocityY = velY;
        }
        fellDead();
        if (deadState == 1 && onGround && nowTime - actionTimer > 2000L) {
            deadState = 2;
            if (specialAgent == this) {
                specialAgent = null;
            }
            if (this == gameWorld.player) {
                if (lives <= 0) {
                    showDeathScreen();
                } else {
                    // Another life: up again where it fell.
                    deadState = 0;
                    isDying = false;
                    isActive = true;
                    life = maxLife;
                    changeState(0);
                }
            } else {
                markForRemoval();
            }
        }
    }

    /**
     * Kind 31 opens for 2 s every 3 s. Sprite agents move from 3 to 5 and 4 to 2 when their
     * animation ends (updateAnimation); animated ones after 600 ms.
     */
    private void tickPhase() {
        long elapsed = nowTime - phaseTime;
        byte left = facingDir == 0 ? (byte) 1 : (byte) 0;
        switch (phase) {
            case 0:
            case 2:
                if (elapsed > 3000L) {
                    phase = 3;
                    phaseTime = nowTime;
                    setAnimation(left != 0 ? (byte) 17 : (byte) 18);
                }
                break;
            case 5:
                if (elapsed > 2000L) {
                    phase = 4;
                    phaseTime = nowTime;
                    setAnimation(left != 0 ? (byte) 19 : (byte) 20);
                }
                break;
            case 3:
                if (isAnimated && elapsed > 600L) {
                    phase = 5;
                    phaseTime = nowTime;
                }
                break;
            case 4:
                if (isAnimated && elapsed > 600L) {
                    phase = 2;
                    phaseTime = nowTime;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A state lasts stateLength ms, or until its action has played once when that is 0; 3 s at most.
     */
    private boolean stateOver() {
        long elapsed = nowTime - actionTimer;
        if (stateLength > 0) {
            return elapsed >= stateLength;
        }
        return animFinished && elapsed > 80L || elapsed > 3000L;
    }

    /**
     * Goes on to the state the action names, to the next hit of a held or queued attack chain, or
     * back to 0.
     */
    private void endState() {
        if (specialAgent == this) {
            specialAgent = null;
        }
        int next = nextState;
        if (this == gameWorld.player && (actState == 15 || actState == 16)
                && (comboQueued || (GameCanvas.keyState & 32) != 0 && gameWorld.gameStatus == 1)) {
            next = actState == 15 ? 16 : 15;
        }
        comboQueued = false;
        changeState(next >= 0 && next < activeFlags.length ? next : 0);
    }

    /**
     * Enters behaviour state s (flag id 11..21, 0 for none) and starts its action. The dead take only
     * 11 and 13; knocked-down and getting-up states of the dead are ignored.
     */
    public final void changeState(int s) {
        if (s < 0 || s >= activeFlags.length) {
            s = 0;
        }
        if (deadState != 0 && s != 11 && s != 13 || actState == 11 && s != 11) {
            return;
        }
        for (int k = 11; k < activeFlags.length; k++) {
            activeFlags[k] = false;
        }
        actState = (byte) s;
        actionTimer = nowTime;
        stateLength = 0;
        // A rule's speed lasts as long as the state it entered.
        ruleSpeed = 0;
        nextState = -1;
        if (s != 0) {
            activeFlags[s] = true;
            setTriggered(s);
        }
        if (s == 16 || s == 17) {
            activeFlags[15] = true;
        }
        if (s >= 11 && s <= 14) {
            velocityX = 0;
            comboQueued = false;
        }
        if (s == 11) {
            isDying = true;
        }
        if (s == 20 && ammo > 0) {
            int x = (posX + halfWid >> 10) + (facingDir == 0 ? -10 : 10);
            createBullet(this, gameWorld, weaponId, x, (posY + (height >> 1)) >> 10, facingDir);
            if (objectType != 12) {
                ammo--;
            }
            if (ammo <= 0) {
                reloadTime = nowTime;
            }
        }
        scripted = false;
        selectAction(true);
    }

    /**
     * Plays the action whose conditions hold for the flags; restart replays it from its first step.
     */
    private void selectAction(boolean restart) {
        if (!isAnimated || scripted) {
            return;
        }
        byte[] found = findAction(activeFlags);
        if (found[0] >= 0) {
            curActGrade = found[1];
            nextState = found[3];
            // setAction fires the action's effects (4 pauses for the special picture) on every
            // call, so an action already playing is not set again.
            if (restart || found[0] != getAction()) {
                setAction(found[0], facingDir, restart, found[2] == 1);
            }
        }
    }

    /**
     * Sets the buff state (see state) and restarts its orbit.
     */
    public final void setState(byte s) {
        state = s;
        stateTime = nowTime;
        orbitRadius = 0;
        orbitAngle = 0;
    }

    /**
     * Back to state 0 with no pinned action and no scripted walk.
     */
    public final void resetActions() {
        blockAction = -1;
        walkingTo = false;
        scripted = false;
        changeState(0);
    }

    /**
     * Plays one action once and holds it; scripted agents (role 1) keep it until told otherwise.
     */
    public final void playAnimation(int action) {
        setAction(action, facingDir, true, false);
        scripted = true;
    }

    /**
     * Lets the agent go: the partner link is dropped and the agent walks off.
     */
    public final void release() {
        released = true;
        if (partner != null) {
            partner.partner = null;
            partner = null;
        }
    }

    /**
     * Called by a mount on contact, before it sets mount: the agent stops and rides from now on.
     */
    public final void prepareMount() {
        riding = true;
        velocityX = 0;
        velocityY = 0;
        changeState(0);
    }

    /**
     * Base stats for playerLevel (updateAttribute) plus what every equipped piece adds: hp to life,
     * mp to mp, attack to both attack bounds, defense, and speed to the critical rate.
     */
    public final void refreshStats() {
        updateAttribute();
        for (int k = 0; k < equippedItems.length; k++) {
            UnitStats item = equippedItems[k];
            if (item != null) {
                maxLife += item.hp;
                maxMp += item.mp;
                attackPowerLow += item.attack;
                attackPowerHigh += item.attack;
                defense += item.defense;
                criticalRate += item.speed;
            }
        }
    }

    /**
     * Raises playerLevel by levels up to maxLevel, recomputes the stats and refills life and mp.
     */
    public final void levelUp(int levels) {
        int level = playerLevel + levels;
        if (level > maxLevel) {
            level = maxLevel;
        }
        playerLevel = (byte) level;
        refreshStats();
        life = maxLife;
        mp = maxMp;
    }

    /**
     * Uses item id count times: the potion in the bag (removed when its uses run out), or a fresh one
     * when the bag has none.
     */
    public final void useItem(byte id, int count) {
        for (int k = 0; k < count; k++) {
            int index = findItemIndex(id);
            StatefulActor item = index >= 0 ? (StatefulActor) potionBag.elementAt(index) : ActorData.createUnit(id);
            item.use();
            if (index >= 0 && item.quantity <= 0) {
                potionBag.removeElementAt(index);
            }
        }
    }

    /**
     * worn: takes the piece in slot index off into the bag. Otherwise wears bag item index, and the
     * piece it replaces goes to the bag.
     */
    public final void equip(int index, boolean worn) {
        if (worn) {
            UnitStats item = equippedItems[index];
            if (item != null) {
                equippedItems[index] = null;
                equipment.addElement(item);
            }
        } else {
            UnitStats item = (UnitStats) equipment.elementAt(index);
            equipment.removeElementAt(index);
            if (equippedItems[item.slot] != null) {
                equipment.addElement(equippedItems[item.slot]);
            }
            equippedItems[item.slot] = item;
        }
        refreshStats();
    }

    /**
     * Adds count of item id: potions stack in potionBag, anything else goes to equipment one piece
     * each.
     */
    public static void addItem(byte id, byte count) {
        if (MovingObject.shopItems[id].category == 7) {
            addPotion(id, count);
            return;
        }
        for (int k = 0; k < count; k++) {
            equipment.addElement(ActorData.createUnit(id));
        }
    }

    public static void addPotion(byte id, byte count) {
        int index = findItemIndex(id);
        if (index >= 0) {
            ((StatefulActor) potionBag.elementAt(index)).addQuantity(count);
            return;
        }
        potionBag.addElement(new RecoverySkill(id, count));
    }

    /**
     * Wears item in its slot, replacing what was there.
     */
    public static void setEquipped(UnitStats item) {
        equippedItems[item.slot] = item;
    }

    /**
     * Index in potionBag of the potion with itemId id, or -1.
     */
    public static int findItemIndex(byte id) {
        for (int k = 0; k < potionBag.size(); k++) {
            if (((StatefulActor) potionBag.elementAt(k)).itemId == id) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Sells count uses of the potion at index; it leaves the bag when none are left.
     */
    public static void sellItem(int index, byte count) {
        StatefulActor item = (StatefulActor) potionBag.elementAt(index);
        item.addQuantity((byte) -count);
        if (item.quantity <= 0) {
            potionBag.removeElementAt(index);
        }
    }

    /**
     * Sells the unworn piece at index; pieces do not stack, so count is at most one.
     */
    public static void sellEquipment(int index, byte count) {
        if (count > 0) {
            equipment.removeElementAt(index);
        }
    }

    public static void resetInventory() {
        potionBag.removeAllElements();
        equipment.removeAllElements();
        equippedItems = new UnitStats[slotCount];
    }
}
