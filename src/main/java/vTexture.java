/**
 * Texture data holding width * height int texels.
 */
class vTexture {

    // Definition of a Texture
    int[] textureData;
    int width;
    int height;
}
