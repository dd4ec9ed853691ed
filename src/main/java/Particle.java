/**
 * One moving point of an Effect: position, velocity, gravity, remaining life and size.
 */
final class Particle {
    /**
     * Plain holder with no constructor: every field starts at zero until set.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    int gravity;
    int life;
    int size;
}
